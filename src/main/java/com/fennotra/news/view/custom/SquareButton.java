/*
 * A non-clickable button that always measures itself as a square, using its width.
 */
package com.fennotra.news.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SquareButton extends Button {

    public SquareButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        setClickable(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec's size is read, so both the height spec and the mode are ignored.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width);
    }
}
