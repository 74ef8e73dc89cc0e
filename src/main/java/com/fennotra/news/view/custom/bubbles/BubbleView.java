package com.fennotra.news.view.custom.bubbles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import java.util.Random;

/**
 * A round answer bubble of the bubble game. It pops in with {@link #presentView()}, then wanders
 * slowly inside its parent ({@link #mParentWidth} x {@link #mParentHeight}) until it is tapped,
 * and pops away with {@link #dismiss()}. The listener hears when each of the two pops ends.
 */
public class BubbleView extends TextView {

    public interface OnAnimationFinishedListener {
        void onDismissAnimationFinished(BubbleView view);

        void onPresentAnimationFinished(BubbleView view);
    }

    private static final long PRESENT_DURATION = 400;
    private static final long DISMISS_DURATION = 250;

    /** Size of the container the bubble wanders in, set by its creator before it is added. */
    public int mParentHeight;
    public int mParentWidth;

    private final Random mRandom = new Random();
    private boolean mCorrect;
    private boolean mPresented;
    private boolean mDismissed;
    private boolean mWanderStopped;
    private Animator mCurrentAnimation;
    private OnAnimationFinishedListener mListener;

    public BubbleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // Hidden until presented, so it does not flash at its first position.
        setScaleX(0f);
        setScaleY(0f);
    }

    public void setCorrect(boolean correct) {
        mCorrect = correct;
    }

    public boolean isCorrect() {
        return mCorrect;
    }

    /** Only a bubble that is on show and not already popping can be dismissed. */
    public boolean isDismissable() {
        return mPresented && !mDismissed;
    }

    public void setOnAnimationFinishedListener(OnAnimationFinishedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Square, so the round background stays a circle and placement can use the width alone.
        int side = MeasureSpec.makeMeasureSpec(Math.max(getMeasuredWidth(), getMeasuredHeight()),
                MeasureSpec.EXACTLY);
        super.onMeasure(side, side);
    }

    /** Pops the bubble in where it was laid out, then lets it wander. */
    public void presentView() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f));
        set.setDuration(PRESENT_DURATION);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled || mDismissed) {
                    return;
                }
                mPresented = true;
                mCurrentAnimation = null;
                if (mListener != null) {
                    mListener.onPresentAnimationFinished(BubbleView.this);
                }
                wander();
            }
        });
        run(set);
    }

    /** Pops the bubble away; the listener then removes it. */
    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mCurrentAnimation != null) {
            mCurrentAnimation.cancel();
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(this, "scaleX", getScaleX(), 1.4f),
                ObjectAnimator.ofFloat(this, "scaleY", getScaleY(), 1.4f),
                ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0f));
        set.setDuration(DISMISS_DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimation = null;
                if (mListener != null) {
                    mListener.onDismissAnimationFinished(BubbleView.this);
                }
            }
        });
        run(set);
    }

    /** Stops the drift where the bubble is now. */
    public void stopWander() {
        mWanderStopped = true;
        if (mCurrentAnimation != null && !mDismissed && mPresented) {
            mCurrentAnimation.cancel();
            mCurrentAnimation = null;
        }
    }

    public void pauseAnimations() {
        if (mCurrentAnimation != null) {
            mCurrentAnimation.pause();
        }
    }

    public void resumeAnimations() {
        if (mCurrentAnimation != null) {
            mCurrentAnimation.resume();
        }
    }

    /**
     * Drifts to a random nearby point that keeps the whole bubble inside the parent, then picks the
     * next one.
     */
    private void wander() {
        if (mWanderStopped || mDismissed) {
            return;
        }
        int left = getLeft();
        int top = getTop();
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            left = lp.leftMargin;
            top = lp.topMargin;
        }
        int reach = (int) (40 * getResources().getDisplayMetrics().density);
        float x = nextTranslation(getTranslationX(), reach, -left, mParentWidth - left - getWidth());
        float y = nextTranslation(getTranslationY(), reach, -top, mParentHeight - top - getHeight());

        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(this, "translationX", getTranslationX(), x),
                ObjectAnimator.ofFloat(this, "translationY", getTranslationY(), y));
        set.setDuration(2000 + mRandom.nextInt(2000));
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    wander();
                }
            }
        });
        run(set);
    }

    private float nextTranslation(float current, int reach, int min, int max) {
        if (max < min) {
            return current;
        }
        float target = current + mRandom.nextInt(2 * reach + 1) - reach;
        return Math.max(min, Math.min(max, target));
    }

    private void run(Animator animator) {
        mCurrentAnimation = animator;
        animator.start();
    }
}
