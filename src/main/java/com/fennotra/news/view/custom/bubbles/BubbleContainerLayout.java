package com.fennotra.news.view.custom.bubbles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The area the bubble game's {@link BubbleView}s are placed in (by their top and left margins) and
 * wander around. It never scrolls, so its children show their pressed state at once.
 */
public class BubbleContainerLayout extends RelativeLayout {

    public BubbleContainerLayout(Context context) {
        super(context);
    }

    public BubbleContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleContainerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
