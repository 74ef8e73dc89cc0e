/*
 * Paints a moving highlight over a view's text by putting a LinearGradient on the paint the view
 * draws with. onSizeChanged builds the gradient from the view's width and, on the first call only,
 * hands the view to the setup callback. setGradientX moves the band and redraws, and onDraw
 * applies the band's offset or removes the shader when shimmering is off. Colours set before the
 * size is known are only stored and are used when the gradient is first built.
 */
package com.fennotra.news.view.shimmer;

import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/**
 * Draws the shimmer for a view: a band of the reflection colour, moved across the text by
 * setGradientX, painted through the view's text paint while shimmering.
 */
public class ShimmerViewHelper {

    public interface AnimationSetupCallback {
        void onSetupAnimation(View target);
    }

    private final View view;
    private final Paint paint;
    private final Matrix matrix = new Matrix();
    private LinearGradient gradient;
    private float gradientX;
    private int primaryColor;
    private int reflectionColor = 0xFFFFFFFF;
    private boolean shimmering;
    /**
     * Becomes true on the first onSizeChanged and never goes back, so the setup callback runs at
     * most once; a callback set after that point is not called.
     */
    private boolean setUp;
    private AnimationSetupCallback callback;

    public ShimmerViewHelper(View view, Paint paint, int primaryColor) {
        this.view = view;
        this.paint = paint;
        this.primaryColor = primaryColor;
    }

    public float getGradientX() {
        return gradientX;
    }

    public void setGradientX(float gradientX) {
        this.gradientX = gradientX;
        view.invalidate();
    }

    public boolean isShimmering() {
        return shimmering;
    }

    public void setShimmering(boolean shimmering) {
        this.shimmering = shimmering;
    }

    public boolean isSetUp() {
        return setUp;
    }

    public void setAnimationSetupCallback(AnimationSetupCallback callback) {
        this.callback = callback;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
        if (setUp) {
            resetGradient();
        }
    }

    public int getReflectionColor() {
        return reflectionColor;
    }

    public void setReflectionColor(int reflectionColor) {
        this.reflectionColor = reflectionColor;
        if (setUp) {
            resetGradient();
        }
    }

    /** Called when the view gets its size: the gradient is built, then a waiting animation starts. */
    public void onSizeChanged() {
        resetGradient();
        if (!setUp) {
            setUp = true;
            if (callback != null) {
                callback.onSetupAnimation(view);
            }
        }
    }

    /** Called before the view draws its text. */
    public void onDraw() {
        if (shimmering && gradient != null) {
            // resetGradient clears the shader, so a rebuilt gradient is attached here on the next
            // draw; while a shader is set it is kept and only its matrix moves.
            if (paint.getShader() == null) {
                paint.setShader(gradient);
            }
            // The gradient runs from -width to 0, so it is shifted by twice gradientX: with width
            // 100 and gradientX 50 it spans 0 to 100, with the reflection colour at x 50.
            matrix.setTranslate(2 * gradientX, 0);
            gradient.setLocalMatrix(matrix);
        } else {
            paint.setShader(null);
        }
    }

    private void resetGradient() {
        float width = view.getWidth();
        // CLAMP carries the end colours past the band, so everything outside it is drawn in the
        // primary colour; at gradientX 0 the whole view is primary.
        gradient = new LinearGradient(-width, 0, 0, 0,
                new int[]{primaryColor, reflectionColor, primaryColor},
                new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
        paint.setShader(null);
    }
}
