/*
 * Fills a full-screen layout with only the frame and the content image.
 */
package com.dorderia.inapp.layouts;

import android.content.Context;
import android.view.View;

import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.ui.InAppDialog;

/**
 * Layout 4 (full screen): the content image alone; tapping it follows the content link.
 */
public final class LayoutFourView extends InAppLayoutView {

    public LayoutFourView(Context context, InAppDialog dialog, InAppMessage message) {
        super(context, dialog, message);
    }

    @Override
    public void bind(View view) {
        bindFrame(view);
        bindContentImage(view);
    }
}
