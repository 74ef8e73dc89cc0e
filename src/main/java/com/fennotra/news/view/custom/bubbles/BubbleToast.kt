/*
 * Text view that shows a short message led by an icon glyph. It slides in by animating its top
 * margin from 50 to 0 while fading in over 300 ms. When that ends, a DismissHandler message 500 ms
 * later calls dismiss, which fades the view out and sets it to GONE. mCurrentAnimation tracks
 * whichever animation is running, so a new call can cancel an earlier one before it starts.
 */
package com.fennotra.news.view.custom.bubbles

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fennotra.news.R
import com.fennotra.news.mixin.CustomTypefaceSpan

class BubbleToast : TextView {
    /**
     * Holds the show set or the fade-out, whichever is running. Each clears it on end.
     */
    private var mCurrentAnimation: Animator? = null
    /**
     * Handler holds this view only weakly; a DISMISS message to it runs dismiss.
     */
    private val mTimerHandler = DismissHandler(this)

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    fun showBubbleToast(text: String, correct: Boolean) {
        if (mCurrentAnimation != null && mCurrentAnimation!!.isRunning) {
            // Cancelling also runs the old set's end callback, which can post a DISMISS. The
            // removal after this clears that message too.
            mCurrentAnimation!!.cancel()
            mCurrentAnimation = null
        }

        mTimerHandler.removeMessages(DISMISS)

        var icon = IconFontCheckMark
        var iconColor = ContextCompat.getColor(getContext(), R.color.btn_correct_default)
        // Correct answers get the check-mark glyph in the correct colour; otherwise the sad-face
        // glyph in the incorrect colour.
        if (!correct) {
            icon = IconFontSadFace
            iconColor = ContextCompat.getColor(getContext(), R.color.btn_incorrect_default)
        }
        val assets = context.assets
        this.setText(iconSpannable(
                text,
                icon,
                iconColor,
                assets
        ), TextView.BufferType.SPANNABLE)

        val toastSlide = ValueAnimator.ofInt(50, 0)
        toastSlide.addUpdateListener { valueAnimator ->
            val params = layoutParams as RelativeLayout.LayoutParams
            params.topMargin = valueAnimator.animatedValue as Int
            // Assigning the params back requests a layout, so the new margin shows.
            layoutParams = params
        }
        toastSlide.duration = 300
        val toastAppear = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)
        toastAppear.duration = 300
        val set = AnimatorSet()
        // Slide and fade run together, both 300 ms.
        set.play(toastSlide)
                .with(toastAppear)

        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animations: Animator) {

            }

            override fun onAnimationEnd(animations: Animator) {
                mCurrentAnimation = null
                mTimerHandler.sendMessageDelayed(
                        mTimerHandler.obtainMessage(DISMISS),
                        500
                )
            }

            override fun onAnimationCancel(animations: Animator) {

            }

            override fun onAnimationRepeat(animations: Animator) {

            }
        })

        // Visible is set before starting, because a previous dismiss leaves the view GONE.
        visibility = View.VISIBLE
        mCurrentAnimation = set
        mCurrentAnimation!!.start()
    }

    /**
     * Fades alpha from 1 to 0 over 300 ms, then hides the view.
     */
    internal fun dismiss() {
        val toastDisappear = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
        toastDisappear.duration = 300L

        toastDisappear.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                visibility = View.GONE
                mCurrentAnimation = null
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        mCurrentAnimation = toastDisappear
        mCurrentAnimation!!.start()
    }

    companion object {
        const val DISMISS = 1
        const val IconFontSadFace = '\ue103'
        const val IconFontCheckMark = '\ue104'

        /**
         * Prefixes the icon and a space to the text, then colours the first character and sets its
         * typeface to the icon font, which is loaded from assets on each call. For "Nice" the
         * result is icon, space, "Nice" (6 characters), with spans covering 0 to 1. iconColor must
         * not be null.
         */
        fun iconSpannable(string: String, icon: Char, iconColor: Int?, assetManager: AssetManager): SpannableString {
            val iconFont = Typeface.createFromAsset(assetManager, "fonts/VoxyIcons-Regular.otf")
            val spanText = SpannableString(icon.toString() + ' '.toString() + string)
            spanText.setSpan(ForegroundColorSpan(iconColor!!), 0, 1, 0)
            spanText.setSpan(CustomTypefaceSpan("", iconFont), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            return spanText
        }
    }
}
