/*
 * A 300 ms card-flip animation that rotates a view about its vertical centre line, applied as a
 * camera matrix each frame. Partway through, it shows or hides a second view, depending on the
 * direction. initialize sets the centre and camera that applyTransformation later uses.
 */
package com.fennotra.news.view.custom;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Onboarding Flip Animation for card flip transition
 */
public class OnboardingFlip3dAnimation extends Animation {
    private float centerX;
    private float centerY;
    private Camera camera;

    private boolean mForward = true;
    private View toView;

    /**
     * Creates a new 3D rotation on the Y axis.
     */
    public OnboardingFlip3dAnimation(View toView, boolean forward) {
        mForward = forward;
        this.toView = toView;
        setDuration(300);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division happens before the float conversion, so a width of 101 gives a centre
        // of 50.
        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The PI factors cancel, leaving interpolatedTime times 180 degrees, so 0.25 gives 45.
        float rotateY = (float) (interpolatedTime * Math.PI * 180 / Math.PI);
        // From halfway on, subtracting 180 makes the angle run from -90 to 0, so the card returns
        // face-on. The visibility is set again on every frame past this point.
        if (interpolatedTime >= 0.5f) {
            rotateY = rotateY - 180;
            toView.setVisibility(mForward ? View.VISIBLE : View.INVISIBLE);
        }
        if (mForward) {
            // Forward flips rotate the opposite way by negating the angle.
            rotateY = -rotateY;
        }

        final Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(rotateY);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the origin to the centre before the rotation, and back after it, makes the view
        // turn about its centre instead of its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
