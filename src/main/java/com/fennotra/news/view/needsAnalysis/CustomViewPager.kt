/*
 * A ViewPager that ignores swipes: isPagingEnabled starts false and nothing here sets it true, so
 * both touch overrides return false before reaching ViewPager's own handlers.
 */
package com.fennotra.news.view.needsAnalysis

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class CustomViewPager : ViewPager {

    private var isPagingEnabled = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(event: MotionEvent) = this.isPagingEnabled && super.onTouchEvent(event)

    override fun onInterceptTouchEvent(event: MotionEvent) = this.isPagingEnabled && super.onInterceptTouchEvent(event)
}
