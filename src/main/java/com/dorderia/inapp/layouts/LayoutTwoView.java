/*
 * Fills a pop-up layout with the frame, header, content image and a primary button, without
 * content text.
 */
package com.dorderia.inapp.layouts;

import android.content.Context;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.ui.InAppDialog;

/**
 * Layout 2 (pop-up): header, content image and one button.
 */
public final class LayoutTwoView extends InAppLayoutView {

    public LayoutTwoView(Context context, InAppDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    @Override
    public void bind(View view) {
        bindFrame(view);
        bindHeader(view);
        bindContentImage(view);
        bindButton(view, R.id.layout_primary_button, message.primaryButton);
    }
}
