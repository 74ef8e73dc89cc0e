/*
 * Shows a titled text message in a dialog inside a conversation screen. The title and message come
 * from the arguments on first creation and from saved state after that. The close button tells the
 * parent conversation fragment before the dialog dismisses itself.
 */
package com.fennotra.news.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennotra.news.R;

/**
 * Generic fragment for a holding text displayed on a dialog popup
 */
public class ConversationsDialogFragment extends VoxyDialogFragment implements View.OnClickListener {

    /**
     * Keys shared by the caller's argument bundle and this fragment's saved state, so both paths
     * read the same entries.
     */
    public static final String	KEY_TITLE		= "KEY_TITLE";
    public static final String	KEY_MESSAGE		= "KEY_MESSAGE";
    private String title;
    private String message;

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Save title and message into "outState"-object
        outState.putString(KEY_TITLE, title);
        outState.putString(KEY_MESSAGE, message);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments; on first creation getArguments() must be non-null and
        // carry both keys.
        if ( savedInstanceState != null ) {
            title = savedInstanceState.getString(KEY_TITLE);
            message = savedInstanceState.getString(KEY_MESSAGE);
        } else {
            title = getArguments().getString(KEY_TITLE);
            message = getArguments().getString(KEY_MESSAGE);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View retval = inflater.inflate(R.layout.conversations_dialogue, container);
        //set title and listener to close
        TextView messageTV = (TextView) retval.findViewById(R.id.message);
        messageTV.setText(message);
        ( (Button) retval.findViewById(R.id.button) ).setOnClickListener(this);
        // The title goes on the dialog window, not in the inflated layout.
        getDialog().setTitle(title);
        return retval;
    }

    @Override
    public void onClick( View v ) {
        // notify the parent fragment before closing
        ( (ConversationFragment) getParentFragment() ).dismissDialog();
        dismiss();
    }
}
