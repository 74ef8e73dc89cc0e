/*
 * Shows performance data as swipeable tabs in a ViewPager with a SlidingTabLayout header. There is
 * one tab per title in a string array chosen by the proprietary-proficiency preference. Positions
 * 0, 1 and 2 map to the skills, goals and proficiency fragments. The starting tab is chosen first
 * from intent extras and then from the path of a deep-link URI. A proficiency link that carries an
 * id also posts a PerformanceOpenVPA event on the bus after a short delay.
 */
package com.fennotra.news.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fennotra.news.R;
import com.fennotra.news.mixin.BusProvider;
import com.fennotra.news.model.PerformanceOpenVPA;
import com.fennotra.news.view.custom.SlidingTabLayout;
import com.fennotra.news.view.fragment.GoalsFragment;
import com.fennotra.news.view.fragment.ProficiencyFragment;
import com.fennotra.news.view.fragment.SkillsMasterFragment;

import java.util.ArrayList;
import java.util.List;

public class PerformanceActivity extends ActionBarFragmentActivity {

    public static final String KEY_MY_LEVEL = "KEY_MY_LEVEL";
    public static final String KEY_UNIT_PROGRESS = "KEY_UNIT_PROGRESS";
    /**
     * One item per title, filled during onCreate.
     */
    private List<PerformancePagerItem> mTabs = new ArrayList<>();
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.layout_sliding_tabs_container_with_side_nav);
        setTitle(getString(R.string.sidenav_performance));
        boolean myLevel = getIntent().getBooleanExtra(KEY_MY_LEVEL, false);
        boolean unitProgress = getIntent().getBooleanExtra(KEY_UNIT_PROGRESS, false);

        String[] titles = null;
        // With this preference the no-level titles are used and myLevel is cleared, so that extra
        // cannot select tab 2, although a proficiency deep link still can.
        if(appController().getPreferences().getProprietaryProficiency()) { // no level
            titles = getResources().getStringArray(R.array.performance_categories_no_level);
            myLevel=false;
        } else
            titles = getResources().getStringArray(R.array.performance_categories);
        // A new activity instance starts with an empty list, so this fills it once per creation.
        if (mTabs.isEmpty()) {
            for (int x = 0; x < titles.length; x++) {
                mTabs.add(new PerformancePagerItem(titles[x], getViewPagerFragment(x)));
            }
        }

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // On recreation FragmentPagerAdapter reuses the fragments the manager already holds and
        // calls getItem only for pages it lacks.
        mViewPager.setAdapter(new PerformanceFragmentPagerAdapter(getSupportFragmentManager()));

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab uses the same primary indicator color, whatever its position.
                return getResources().getColor(R.color.primary);
            }
        });

        // When both extras are set, unitProgress is applied second and wins, so tab 1 is shown.
        if(myLevel)
            mViewPager.setCurrentItem(2, true);

        if(unitProgress)
            mViewPager.setCurrentItem(1, true);

        // Runs after the extras, so a recognised deep link overrides the tab they picked.
        moveByExtra();
    }

    /**
     * Reads the data URI path, where segment 2 names the tab; for example a/b/proficiency/c/42
     * selects tab 2 and later posts PerformanceOpenVPA with id 42, because it has exactly five
     * segments.
     */
    private void moveByExtra(){
        Uri intentData = getIntent().getData();
        if(intentData!=null && intentData.getPathSegments()!=null && intentData.getPathSegments().size() > 2) {
            String item = intentData.getPathSegments().get(2);
            // Any other segment value leaves the current tab unchanged.
            switch (item) {
                case "proficiency":
                    mViewPager.setCurrentItem(2, true);
                    if(intentData.getPathSegments().size() == 5) {
                        final String id = intentData.getPathSegments().get(4);
                        // The event is posted 500 ms after the tab switch, giving the proficiency
                        // page time to be created first.
                        mViewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BusProvider.INSTANCE.post(new PerformanceOpenVPA(id));
                            }
                        },500);
                    }
                    break;
                case "goals":
                    mViewPager.setCurrentItem(1, true);
                    break;
            }
        }
    }

    /**
     * Returns the fragment to display for a particular page in the ViewPager.
     */
    private Fragment getViewPagerFragment(int tabNum) {
            // Any position other than 0 to 2 falls through to the skills fragment, the same
            // default that createFragment uses.
            switch (tabNum) {
                case 0:
                    return new SkillsMasterFragment();
                case 1:
                    return new GoalsFragment();
                case 2:
                    return new ProficiencyFragment();
            }

        return new SkillsMasterFragment();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the
     * sections/tabs/pages.
     */
    class PerformanceFragmentPagerAdapter extends FragmentPagerAdapter {

        PerformanceFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Creates a fresh fragment through the item's createFragment, keyed only by position.
         */
        @Override
        public Fragment getItem(int position) {
            return mTabs.get(position).createFragment(position);
        }

        @Override
        public int getCount() {
            // The page count equals the number of titles, so it follows the chosen string array.
            return mTabs.size() ;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabs.get(position).getTitle();
        }
    }

    /**
     * Holds a tab title for the adapter and builds page fragments by position.
     */
    static class PerformancePagerItem {

        private final CharSequence mTabTitle;
        private Fragment mFragment;

        PerformancePagerItem(CharSequence tabTitle, Fragment fragment) {
            mTabTitle = tabTitle;
            mFragment = fragment;
        }

        // Provides the fragment instance on-demand when the particular item is instantiated.
        // This is useful since some Fragments may not be needed if a user never navigates to a
        // particular tab.
        Fragment createFragment(int position) {
            // The class depends only on position; anything outside 0 to 2 gets the skills
            // fragment.
            switch (position) {
                case 0:
                    return new SkillsMasterFragment();
                case 1:
                    return new GoalsFragment();
                case 2:
                    return new ProficiencyFragment();
            }
            return new SkillsMasterFragment();
        }

        CharSequence getTitle() {
            return mTabTitle;
        }
    }

}
