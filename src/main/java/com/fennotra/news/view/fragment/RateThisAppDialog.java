/*
 * Shows an alert dialog asking the user to rate the app, with a title and message passed through
 * newInstance. The text is restored from saved state after recreation. Each of the three buttons
 * records a rated flag in the cache manager, and only the positive button also opens the store
 * page.
 */
package com.fennotra.news.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.fennotra.news.AppController;
import com.fennotra.news.R;
import com.fennotra.news.mixin.RateAppHelper;

/**
 * Dialog asking the user to rate the app
 *
 */
public class RateThisAppDialog extends VoxyDialogFragment implements View.OnClickListener {

    /**
     * Replaced in onCreate from the arguments or saved state, so the empty default only holds
     * before onCreate.
     */
    String title = "";
    private String message;

    /**
     * Stores the text under "title" and "mes", the same keys onSaveInstanceState uses, so onCreate
     * reads both paths alike.
     */
    public static RateThisAppDialog newInstance( String title, String mes ) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("mes", mes);
        RateThisAppDialog fragment = new RateThisAppDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Save title and message into "outState"-object
        outState.putString("title", title);
        outState.putString("mes", message);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // A non-null saved state takes precedence; otherwise the arguments set by newInstance must
        // exist.
        if ( savedInstanceState != null ) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("mes");
        } else {
            // bundle created with new instance
            message = getArguments().getString("mes");
            title = getArguments().getString("title");
        }
    }

    @Override
    public void onClick( View v ) {

    }

    /**
     * The dialog comes from AlertDialog.Builder instead of a custom view, so onCreateView is not
     * involved.
     */
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        // Use the Builder class for convenient dialog construction
        Resources res = getResources();
        AlertDialog.Builder builder;
        // From Lollipop on, the Material light dialog theme is applied; older versions use the
        // activity's default dialog theme.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        Dialog retval = builder.setIcon(R.drawable.appicon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(res.getString(R.string.rateVoxy, res.getString(R.string.app_name)), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        // The app is marked as rated before the store opens, so the prompt is
                        // recorded even if the store cannot be launched.
                        AppController.Companion.get().cacheManager.setAppRated(true);
                        RateAppHelper.INSTANCE.launchPlayStore( RateThisAppDialog.this.getActivity());
                    }
                })
                .setNeutralButton(res.getString(R.string.rateRemindMeLater), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        // Remind me later stores false, leaving the app unmarked as rated.
                        AppController.Companion.get().cacheManager.setAppRated(false);
                    }
                })
                .setNegativeButton(res.getString(R.string.rateNo), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {

                        // Declining also stores true, so it is recorded the same way as rating.
                        AppController.Companion.get().cacheManager.setAppRated(true);
                    }
                })
                .create();
        return retval;
    }
}
