/*
 * Fills a pop-up layout with the frame, header, content image and text, and a primary button.
 */
package com.dorderia.inapp.layouts;

import android.content.Context;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.ui.InAppDialog;

/**
 * Layout 1 (pop-up): header, content image, content text and one button.
 */
public final class LayoutOneView extends InAppLayoutView {

    public LayoutOneView(Context context, InAppDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    @Override
    public void bind(View view) {
        bindFrame(view);
        bindHeader(view);
        bindContentImage(view);
        bindContentText(view);
        bindButton(view, R.id.layout_primary_button, message.primaryButton);
    }
}
