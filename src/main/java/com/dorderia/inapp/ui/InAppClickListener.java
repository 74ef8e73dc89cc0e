/*
 * Handles a tap on an in-app message element. A "close" target only dismisses the dialog. Any
 * other target is opened as a link, may retire the campaign, and queues a tap event. Every path
 * through onClick ends by dismissing the dialog in the finally block. resetSessionMessages
 * separately rewrites the enable flag in the mkto_inapp table through the shared MessageStore.
 */
package com.dorderia.inapp.ui;

import support.logging.LogUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dorderia.Dorderia;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.storage.EventTracker;
import com.dorderia.storage.MessageStore;

import org.json.JSONObject;

/**
 * Represents an action that can be taken when an In-App Message is clicked
 */
public final class InAppClickListener implements View.OnClickListener {

    /**
     * Not final because onClick rewrites it in place, so a later click on the same listener sees
     * the scheme-prefixed value.
     */
    String url;
    private final InAppDialog dialog;

    private final InAppMessage message;

    public InAppClickListener(String link, InAppMessage inAppMessage, InAppDialog inAppDialog) {

        url = link;
        dialog = inAppDialog;
        message = inAppMessage;

    }

    @Override
    public final void onClick(final View v) {
        if (url == null && dialog == null) {
            LogUtils.error("Failed to perform Action because of null Value");
            return;
        }

        try {

            // Any letter case of "close" skips everything below and goes straight to the dismiss
            // in finally.
            if (!url.equalsIgnoreCase("close")) {
                if (!url.contains("://")) {
                    url = "http://" + url;
                }

                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setData(Uri.parse(url));
                // The activity starts only when some installed app can handle the intent;
                // otherwise the link is skipped, but the campaign handling and tap event below
                // still run.
                if (i.resolveActivity(dialog.getActivity().getPackageManager()) != null) {
                    dialog.getActivity().startActivity(i);
                }

                InAppMessage msg = message;
                // Only the until-action frequencies retire the campaign on a tap: its enable flag
                // becomes -1, which the store's fetch query excludes, and the in-app list is
                // rebuilt.
                if (msg.context != null && (msg.frequency == InAppMessage.Frequency.ONCE_PER_SESSION_UNTIL_ACTION || msg.frequency == InAppMessage.Frequency.EVERY_TIME_UNTIL_ACTION)) {
                    MessageStore.getInstance(msg.context).markCampaignDeleted(msg.campaignId);
                    Dorderia.updateInAppList(msg.context);
                }
                EventTracker tracker = EventTracker.getInstance((Context) null);
                String campaignId = message.campaignId;
                try {
                    JSONObject event = tracker.createEvent("inapp");
                    JSONObject details = new JSONObject();
                    details.put("subtype", "tapped");
                    details.put("cid", campaignId);
                    event.put("inapp", details);
                    tracker.queueEvent(event.toString());
                    tracker.sendEvents(true);
                } catch (Exception e) {
                    // A failure while building or queueing the event is logged here, so the dialog
                    // is still dismissed.
                    LogUtils.error("Failed to create push open JSON Object");
                }

            }

        } catch (final Exception ex) {
            LogUtils.error("Failed to perform action received from In-App Message.");
        } finally {

            dialog.dismissAllowingStateLoss();
        }

    }

    public static void resetSessionMessages(Context context) {
        MessageStore store = MessageStore.getInstance(context);
        store.open();
        ContentValues fields = new ContentValues();
        // Sets mkto_is_enable to 1 on the rows selected by the where clause, which fetch requires;
        // the store is opened just for this update and closed after it.
        fields.put("mkto_is_enable", 1);
        store.database.update("mkto_inapp", fields, "mkto_is_enable!= -1 AND mkto_inapp_frequency= '" + InAppMessage.Frequency.ONCE_PER_SESSION_UNTIL_ACTION.name() + "' OR mkto_inapp_frequency= '" + InAppMessage.Frequency.ONCE_PER_SESSION.name() + "' ",
                new String[]{});
        store.close();
    }
}
