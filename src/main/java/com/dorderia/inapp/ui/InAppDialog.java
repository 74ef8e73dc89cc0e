/*
 * Shows a single in-app message as a dialog whose view comes from InAppViewFactory. newInstance
 * stores the message as JSON text in the arguments, and onCreateView parses that text back into an
 * InAppMessage before asking the factory for the view. onStart then either dismisses the dialog
 * when no view was made, or sizes its window from the message's layout type.
 */
package com.dorderia.inapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;

import org.json.JSONObject;

import support.logging.LogUtils;

/**
 * Shows one in-app message, rendered by InAppViewFactory. The message travels as its JSON text in
 * the arguments, so the dialog survives being recreated.
 */
public final class InAppDialog extends DialogFragment {

    public static final String TAG = "dorderia_inapp_dialog";
    public static final String KEY_MESSAGE = "KEY_MESSAGE";

    private InAppMessage message;

    public static InAppDialog newInstance(InAppMessage message) {
        InAppDialog dialog = new InAppDialog();
        Bundle args = new Bundle();
        // Only the JSON text goes into the Bundle, so message must not be null, and its json field
        // is what onCreateView reads back.
        args.putString(KEY_MESSAGE, message.json.toString());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.InAppTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Any failure here, such as missing arguments or unparsable text, leaves no view. In
            // that case message keeps what it held before, which is null on the first attempt.
            message = new InAppMessage(new JSONObject(requireArguments().getString(KEY_MESSAGE)), getContext());
        } catch (Exception e) {
            LogUtils.error("Failed to read the In-App Message: " + e);
            return null;
        }
        return InAppViewFactory.createView(getContext(), inflater, this, message);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A view exists only after the arguments were parsed, so message is non-null past this
        // check. dismissAllowingStateLoss does not throw if the fragment state has already been
        // saved.
        if (getView() == null) {
            // nothing could be rendered
            dismissAllowingStateLoss();
            return;
        }
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            // Width always fills the screen. Height fills it as well for LAYOUT_4, LAYOUT_5 and
            // LAYOUT_6, and wraps the content for every other layout type.
            boolean fullScreen = message.layoutType == InAppViewFactory.LayoutType.LAYOUT_4
                    || message.layoutType == InAppViewFactory.LayoutType.LAYOUT_5
                    || message.layoutType == InAppViewFactory.LayoutType.LAYOUT_6;
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    fullScreen ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Nullable
    public InAppMessage getMessage() {
        return message;
    }
}
