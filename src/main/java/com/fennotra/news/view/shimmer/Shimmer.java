/*
 * Drives a ShimmerTextView's gradient position with a repeating ValueAnimator. start either runs
 * the sweep at once or, when the view is not set up yet, stores the view in pending and runs the
 * sweep from its setup callback. cancel undoes either state.
 */
package com.fennotra.news.view.shimmer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Sweeps the shimmer band across a ShimmerTextView, left to right, until cancelled. A view not
 * laid out yet starts once it has its size.
 */
public class Shimmer {

    public static final int DEFAULT_DURATION = 1000;

    private ValueAnimator animator;
    /** A view waiting for its size before the sweep starts. */
    private ShimmerTextView pending;

    public boolean isAnimating() {
        // Waiting for setup counts as animating, so start and cancel also clear a sweep that has
        // not begun.
        return pending != null || (animator != null && animator.isRunning());
    }

    public void cancel() {
        if (pending != null) {
            // Clearing the callback keeps a later setup from starting a sweep that was cancelled.
            pending.setAnimationSetupCallback(null);
            pending = null;
        }
        if (animator != null) {
            // Cancelling ends the animator, whose end listener turns shimmering off and clears the
            // field.
            animator.cancel();
        }
    }

    public void start(final ShimmerTextView view) {
        if (isAnimating()) {
            cancel();
        }
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                pending = null;
                view.setShimmering(true);
                // The range is fixed from the width at start: 0 to the view's width in pixels.
                final ValueAnimator sweep = ValueAnimator.ofFloat(0, view.getWidth());
                sweep.setDuration(DEFAULT_DURATION);
                sweep.setRepeatCount(ValueAnimator.INFINITE);
                sweep.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        view.setGradientX((Float) animation.getAnimatedValue());
                    }
                });
                sweep.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setShimmering(false);
                        // The field is cleared only while it still holds this sweep, so a late end
                        // of an old sweep cannot drop a newer one.
                        if (animator == sweep) {
                            animator = null;
                        }
                    }
                });
                animator = sweep;
                sweep.start();
            }
        };
        if (view.isSetUp()) {
            run.run();
        } else {
            pending = view;
            view.setAnimationSetupCallback(new ShimmerViewHelper.AnimationSetupCallback() {
                @Override
                public void onSetupAnimation(View target) {
                    run.run();
                }
            });
        }
    }
}
