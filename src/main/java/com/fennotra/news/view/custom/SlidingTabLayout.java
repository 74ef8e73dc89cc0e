/*
 * setViewPager clears the strip, registers a page listener and builds one TextView tab per adapter
 * page inside TabStrip, the scroll view's only child. Scroll callbacks pass the page position and
 * offset to TabStrip, which redraws the indicator between two tabs, and they scroll the row so the
 * current tab stays near the left edge. Tab clicks go to the pager, whose callbacks then update
 * the row.
 */
package com.fennotra.news.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennotra.news.R;

/**
 * A horizontally scrolling row of tabs, one per page of a {@link ViewPager} and titled with the
 * adapter's page titles. A strip under the selected tab follows the pager while it scrolls, and
 * tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the colour of the indicator drawn under the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * Tab i in this strip belongs to page i of the pager.
     */
    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    /**
     * This is read only when layout params are set, so a change must re-apply them to the existing
     * tabs.
     */
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to at least the view's width, which the weighted even
        // tabs need in order to fill it.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * With even distribution every tab gets the same share of the width instead of its own.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            applyTabWidth(mTabStrip.getChildAt(i));
        }
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        // invalidate makes the strip redraw the indicator in the new colours.
        mTabStrip.invalidate();
    }

    /**
     * Builds one tab per page and follows the pager from then on.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so a null pager leaves an empty row.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // For a position beyond the tabs that were built, nothing moves.
                if (position < mTabStrip.getChildCount()) {
                    mTabStrip.onPageScrolled(position, positionOffset);
                    View tab = mTabStrip.getChildAt(position);
                    // The scroll follows the swipe in pixels: offset 0.5 on a 200 px tab scrolls
                    // 100 px past that tab's left edge.
                    scrollToTab(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        populateTabStrip();
    }

    private void populateTabStrip() {
        // The tab count is the adapter's count at this moment; later adapter changes show only
        // after setViewPager is called again.
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int padding = dp(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            // Copied into a final local so each click listener keeps its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab);
            applyTabWidth(tab);
        }
        // Marks the current page's tab and places the indicator without waiting for a pager
        // callback.
        selectTab(mViewPager.getCurrentItem());
    }

    private void applyTabWidth(View tab) {
        // Width 0 with weight 1 shares the strip's width equally. Otherwise each tab is as wide as
        // its text plus padding.
        LinearLayout.LayoutParams lp = mDistributeEvenly
                ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tab.setLayoutParams(lp);
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // The selected state is what any state-list colours on a tab react to.
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        // Offset 0 snaps the indicator fully under the selected tab.
        mTabStrip.onPageScrolled(position, 0f);
        scrollToTab(position, 0);
    }

    private void scrollToTab(int position, int offset) {
        View tab = mTabStrip.getChildAt(position);
        // With density 2, a tab whose left edge is at 500 px scrolls to 452 px; any result below 0
        // is clamped to the start.
        if (tab != null) {
            // Keeps the selected tab a little in from the left edge, with the previous one peeking.
            scrollTo(Math.max(0, tab.getLeft() + offset - dp(24)), 0);
        }
    }

    private int dp(int value) {
        // The result is truncated: 16 dp at density 2.625 is 42 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The row of tab views; draws a thin bottom border and the indicator under the selected tab,
     * sliding it towards the next tab by the pager's scroll offset.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mBorderPaint = new Paint();
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        private final int mBorderHeight;
        private final int mDefaultIndicatorColor;
        TabColorizer mColorizer;
        /**
         * Written by onPageScrolled and read in onDraw: the tab under the indicator, and how far
         * (0..1) the indicator has moved toward the next tab.
         */
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, and the indicator and the border need it.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            mIndicatorHeight = (int) (3 * density);
            // At least 1 px, since at density 1 half a dp truncates to 0.
            mBorderHeight = Math.max(1, (int) (density / 2));
            mDefaultIndicatorColor = ContextCompat.getColor(context, R.color.sliding_tab_indicator);
            mBorderPaint.setColor(ContextCompat.getColor(context, R.color.sliding_tab_border));
        }

        void onPageScrolled(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        private int colorAt(int position) {
            return mColorizer != null ? mColorizer.getIndicatorColor(position) : mDefaultIndicatorColor;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            // A position past the last tab draws no indicator, but the border below is still
            // drawn.
            if (getChildCount() > 0 && mSelectedPosition < getChildCount()) {
                View selected = getChildAt(mSelectedPosition);
                int left = selected.getLeft();
                int right = selected.getRight();
                int color = colorAt(mSelectedPosition);
                if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                    View next = getChildAt(mSelectedPosition + 1);
                    // Offset 0.25 from a tab spanning 0..100 toward one spanning 100..260 gives
                    // left 25 and right 140. The last tab never slides.
                    left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
                    // The ratio weights the next tab's colour, so the colour shifts along with the
                    // swipe.
                    color = blend(colorAt(mSelectedPosition + 1), color, mSelectionOffset);
                }
                mIndicatorPaint.setColor(color);
                canvas.drawRect(left, height - mIndicatorHeight, right, height, mIndicatorPaint);
            }
            // Drawn after the indicator, so the border covers the indicator's lowest pixels.
            canvas.drawRect(0, height - mBorderHeight, getWidth(), height, mBorderPaint);
        }

        private static int blend(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            // The >>> shift keeps the alpha byte from sign-extending. Each channel mixes as
            // channel1*ratio plus channel2*(1-ratio), so 200 and 40 at 0.25 give 80, truncated by
            // the cast.
            int a = (int) (((color1 >>> 24) & 0xff) * ratio + ((color2 >>> 24) & 0xff) * inverse);
            int r = (int) (((color1 >> 16) & 0xff) * ratio + ((color2 >> 16) & 0xff) * inverse);
            int g = (int) (((color1 >> 8) & 0xff) * ratio + ((color2 >> 8) & 0xff) * inverse);
            int b = (int) ((color1 & 0xff) * ratio + (color2 & 0xff) * inverse);
            return (a << 24) | (r << 16) | (g << 8) | b;
        }
    }
}
