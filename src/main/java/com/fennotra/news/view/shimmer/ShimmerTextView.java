/*
 * Hands all shimmer state to a ShimmerViewHelper built on this view's Paint and text colour, and
 * hooks the helper into sizing and drawing. Shimmer reads isSetUp and sets the setup callback, the
 * gradient position and the shimmering flag through these forwarding methods.
 */
package com.fennotra.news.view.shimmer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text a light band sweeps across while Shimmer animates it.
 */
public class ShimmerTextView extends TextView implements ShimmerViewBase {

    private ShimmerViewHelper helper;

    public ShimmerTextView(Context context) {
        super(context);
        init();
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The helper starts with the current text colour as its primary colour.
        helper = new ShimmerViewHelper(this, getPaint(), getCurrentTextColor());
    }

    public float getGradientX() {
        return helper.getGradientX();
    }

    public void setGradientX(float gradientX) {
        helper.setGradientX(gradientX);
    }

    public boolean isShimmering() {
        return helper.isShimmering();
    }

    @Override
    public void setShimmering(boolean shimmering) {
        helper.setShimmering(shimmering);
        // Redraws so the change shows at once.
        invalidate();
    }

    @Override
    public boolean isSetUp() {
        return helper.isSetUp();
    }

    @Override
    public void setAnimationSetupCallback(ShimmerViewHelper.AnimationSetupCallback callback) {
        helper.setAnimationSetupCallback(callback);
    }

    public int getPrimaryColor() {
        return helper.getPrimaryColor();
    }

    @Override
    public int getReflectionColor() {
        return helper.getReflectionColor();
    }

    @Override
    public void setReflectionColor(int color) {
        helper.setReflectionColor(color);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // TextView's constructor can call setTextColor before init has made the helper, hence the
        // null check; after that, the helper follows every colour change.
        if (helper != null) {
            helper.setPrimaryColor(getCurrentTextColor());
        }
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        if (helper != null) {
            helper.setPrimaryColor(getCurrentTextColor());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Size changes go to the helper, which holds the isSetUp state and the setup callback that
        // Shimmer waits on.
        helper.onSizeChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The helper runs before TextView draws, so it can act on the shared Paint that the text
        // is then drawn with.
        helper.onDraw();
        super.onDraw(canvas);
    }
}
