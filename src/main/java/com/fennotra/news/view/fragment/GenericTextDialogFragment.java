/*
 * Shows a title and message, read from the fragment arguments, in a dialog that is retained across
 * configuration changes. Clicks handled by this fragment only dismiss it.
 */
package com.fennotra.news.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennotra.news.R;

/**
 * Generic fragment for a holding text displayed on a dialog popup
 */
public class GenericTextDialogFragment extends VoxyDialogFragment implements View.OnClickListener {

    /**
     * Argument keys for the title and message; callers put both strings under these keys before
     * showing the dialog.
     */
    public static String	KEY_TITLE		= "KEY_TITLE";
    public static String	KEY_MESSAGE		= "KEY_MESSAGE";

    public GenericTextDialogFragment() {
        // keep the instance across configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View retval = inflater.inflate(R.layout.text_dialogue, container);
        // The arguments are read again each time the view is built, so a retained instance
        // rebuilds its text from the same bundle.
        String title = getArguments().getString(KEY_TITLE);
        String message = getArguments().getString(KEY_MESSAGE);
        // set message
        TextView messageTV = (TextView) retval.findViewById(R.id.message);
        messageTV.setText(message);
        // set title
        getDialog().setTitle(title);
        return retval;
    }

    @Override
    public void onClick( View v ) {
        // Every click routed here closes the dialog, whichever view was tapped.
        dismiss();
    }
}
