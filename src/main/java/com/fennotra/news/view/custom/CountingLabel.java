/*
 * A text label that counts an integer from a start value to an end value with a ValueAnimator,
 * writing each animated value as its text. Each countText call first ends any running count, then
 * builds a new animator using the stored interpolator, or a linear one if none is set. stopCount
 * and setCount both end the current animator, so only one count writes to the text at a time.
 */
package com.fennotra.news.view.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

public class CountingLabel extends AppCompatTextView {
    /**
     * Duration in milliseconds used by the two-argument countText overload.
     */
    private static final int DURATION_DEFAULT = 10000;

    private ValueAnimator mValueAnimator;
    private Interpolator mInterpolator;

    public CountingLabel(Context context) {
        super(context);
    }

    public CountingLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountingLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void countText(int start, int end, int duration) {
        // Ends the previous animator so two counts never write to the text at once.
        stopCount();

        mValueAnimator = ValueAnimator.ofInt(start, end);
        if (mInterpolator != null) {
            mValueAnimator.setInterpolator(mInterpolator);
        } else {
            mValueAnimator.setInterpolator(new LinearInterpolator());
        }
        mValueAnimator.setDuration(duration);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // ofInt yields Integer animated values, so this cast holds for every frame.
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                CountingLabel.this.setText(value.toString());
            }
        });
        mValueAnimator.start();
    }

    public void countText(int start, int end) {
        countText(start, end, DURATION_DEFAULT);
    }


    public void stopCount() {
        if (mValueAnimator != null) {
            // end() jumps the animator to its final value, so the text shows the stopped count's
            // end value before the field is cleared.
            mValueAnimator.end();
            mValueAnimator = null;
        }
    }

    public void setCount(int count) {
        // Stopping first keeps a running animator from overwriting this count on its next frame.
        stopCount();
        CountingLabel.this.setText(Integer.toString(count));
    }
    public Interpolator getInterpolator() {
        return mInterpolator;
    }

    /**
     * Takes effect only for later countText calls, not for a count already running.
     */
    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }
}
