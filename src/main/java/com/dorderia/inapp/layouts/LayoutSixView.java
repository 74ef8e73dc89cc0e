/*
 * Fills a full-screen layout with the frame, the content image and text, and two buttons.
 */
package com.dorderia.inapp.layouts;

import android.content.Context;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.ui.InAppDialog;

/**
 * Layout 6 (full screen): content image, content text and two buttons.
 */
public final class LayoutSixView extends InAppLayoutView {

    public LayoutSixView(Context context, InAppDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    @Override
    public void bind(View view) {
        bindFrame(view);
        bindContentImage(view);
        bindContentText(view);
        bindButton(view, R.id.layout_primary_button, message.primaryButton);
        bindButton(view, R.id.layout_secondary_button, message.secondaryButton);
    }
}
