/*
 * Turns an in-app message into a rendered view. Its layout type picks a presenter class and a
 * matching layout resource. That resource is inflated and the presenter is bound to it. Any
 * failure returns null instead of throwing, so callers must check the result.
 */
package com.dorderia.inapp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorderia.R;
import com.dorderia.inapp.layouts.LayoutFiveView;
import com.dorderia.inapp.layouts.LayoutFourView;
import com.dorderia.inapp.layouts.LayoutSixView;
import com.dorderia.inapp.layouts.LayoutOneView;
import com.dorderia.inapp.layouts.LayoutThreeView;
import com.dorderia.inapp.layouts.LayoutTwoView;
import com.dorderia.inapp.models.InAppMessage;

import support.logging.LogUtils;

public final class InAppViewFactory {

    /**
     * Six layout variants; MessageStore.getActiveMessages also reads these to decide which header
     * and content images must be cached before a message counts as ready.
     */
    public enum LayoutType {
        LAYOUT_1,
        LAYOUT_2,
        LAYOUT_3,
        LAYOUT_4,
        LAYOUT_5,
        LAYOUT_6,
    }

    /**
     * Returns null when context is null or when construction, inflation or binding throws. Each
     * case builds the presenter, then inflates, then binds, so the presenter receives a view whose
     * hierarchy already exists.
     */
    public static View createView(final Context context, LayoutInflater inflater, InAppDialog dialog, InAppMessage inAppMessage) {

        if (context == null) {
            return null;
        }

        try {
            View renderView = null;
            // A null layoutType makes this switch throw, and the catch below turns that into a
            // null result.
            switch (inAppMessage.layoutType) {
                case LAYOUT_1: {
                    LayoutOneView model = new LayoutOneView(context, dialog, inAppMessage);
                    // Inflating with a null root leaves the view without a parent, and the root
                    // element's layout parameters are not applied.
                    renderView = inflater.inflate(R.layout.layout1, null);
                    model.bind(renderView);
                    break;
                }
                case LAYOUT_2: {
                    LayoutTwoView model = new LayoutTwoView(context, dialog, inAppMessage);
                    renderView = inflater.inflate(R.layout.layout2, null);
                    model.bind(renderView);
                    break;
                }
                case LAYOUT_3: {
                    LayoutThreeView model = new LayoutThreeView(context, dialog, inAppMessage);
                    renderView = inflater.inflate(R.layout.layout3, null);
                    model.bind(renderView);
                    break;
                }
                case LAYOUT_4: {
                    LayoutFourView model = new LayoutFourView(context, dialog, inAppMessage);
                    renderView = inflater.inflate(R.layout.layout4, null);
                    model.bind(renderView);
                    break;
                }
                case LAYOUT_5: {
                    LayoutFiveView model = new LayoutFiveView(context, dialog, inAppMessage);
                    renderView = inflater.inflate(R.layout.layout5, null);
                    model.bind(renderView);
                    break;
                }
                case LAYOUT_6: {
                    LayoutSixView model = new LayoutSixView(context, dialog, inAppMessage);
                    renderView = inflater.inflate(R.layout.layout6, null);
                    model.bind(renderView);
                    break;
                }
            }
            return renderView;
        } catch (Exception e) {
            // Only the exception message is logged before returning null, so the caller cannot
            // tell a failure from a null context.
            LogUtils.log(e.getMessage());

            return null;
        }


    }

}
