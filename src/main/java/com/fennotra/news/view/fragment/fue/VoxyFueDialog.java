/*
 * Shows a one-button message dialog whose title, message and optional button text survive
 * recreation through the saved state. newInstance puts the title and message into the arguments,
 * while setCTA sets the button text directly. onCreate reads the saved state first and falls back
 * to the arguments. A button click dismisses the dialog and then notifies the listener given to
 * setListener.
 */
package com.fennotra.news.view.fragment.fue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fennotra.news.R;

public class VoxyFueDialog extends DialogFragment implements View.OnClickListener {

    private String title = "";
    private String message = "";

    /**
     * Button text; null or empty keeps the layout's own label. onCreateView reads it, so it must
     * be set before the view is created.
     */
    private String CTA = "";

    /**
     * Not part of the saved state, so after recreation button clicks report nothing until
     * setListener is called again.
     */
    private DialogInterface.OnDismissListener listener;

    public VoxyFueDialog() {
    }

    public static VoxyFueDialog newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("mes", message);

        VoxyFueDialog fragment = new VoxyFueDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(DialogInterface.OnDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("title", title);
        outState.putString("mes", message);
        outState.putString("cta", CTA);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            message = savedInstanceState.getString("mes");
            CTA = savedInstanceState.getString("cta");

        } else {
            message = getArguments().getString("mes");
            title =  getArguments().getString("title");
        }

        // A missing or empty title switches to the no-title style with the VoxyDialog theme. This
        // happens in onCreate, before onCreateDialog builds the dialog.
        if (title == null || title.length() == 0) {
            setStyle(STYLE_NO_TITLE, R.style.VoxyDialog);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fue_dialog, container);
        TextView messageText = (TextView) layout.findViewById(R.id.message);
        messageText.setText(message);
        layout.findViewById(R.id.button).setOnClickListener(this);

        if (CTA != null && CTA.length() > 0) {
            Button button = (Button)layout.findViewById(R.id.button);
            button.setText(CTA);
        }
        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(title);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        dismiss();


        if (listener != null) {
            // The listener receives null instead of a dialog, and only this button path calls it.
            listener.onDismiss(null);
        }
    }

    public void setCTA(String CTA) {
        this.CTA = CTA;
    }
}
