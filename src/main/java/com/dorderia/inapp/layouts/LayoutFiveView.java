/*
 * Fills a full-screen layout with the frame, the content image and text, and a single primary
 * button.
 */
package com.dorderia.inapp.layouts;

import android.content.Context;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.ui.InAppDialog;

/**
 * Layout 5 (full screen): content image, content text and one button.
 */
public final class LayoutFiveView extends InAppLayoutView {

    public LayoutFiveView(Context context, InAppDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    @Override
    public void bind(View view) {
        bindFrame(view);
        bindContentImage(view);
        bindContentText(view);
        bindButton(view, R.id.layout_primary_button, message.primaryButton);
    }
}
