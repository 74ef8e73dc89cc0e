/*
 * Fills a pop-up layout with the frame, header, content text and two buttons, without a content
 * image.
 */
package com.dorderia.inapp.layouts;

import android.content.Context;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.ui.InAppDialog;

/**
 * Layout 3 (pop-up): header, content text and two buttons.
 */
public final class LayoutThreeView extends InAppLayoutView {

    public LayoutThreeView(Context context, InAppDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    @Override
    public void bind(View view) {
        bindFrame(view);
        bindHeader(view);
        bindContentText(view);
        bindButton(view, R.id.layout_primary_button, message.primaryButton);
        bindButton(view, R.id.layout_secondary_button, message.secondaryButton);
    }
}
