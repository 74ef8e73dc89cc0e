/*
 * Supplies one NeedsAnalysisModuleFragment per module progress except the first and last, and
 * keeps its own list of them so the page at vTabs.currentItem can be reached for data, errors,
 * height and scrolling.
 */
package com.fennotra.news.view.needsAnalysis

import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.fennotra.news.model.ModuleError
import com.fennotra.news.model.NeedsAnalysisProgress

class NeedsAnalysisTabAdapter(
    val vTabs: ViewPager,
    val progress: NeedsAnalysisProgress,
    fm: FragmentManager
) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = mutableListOf<NeedsAnalysisModuleFragment>()

    override fun getItem(position: Int): NeedsAnalysisModuleFragment {
        if (fragments.size > position) {
            return fragments[position]
        }
        // Page n shows the module at index n + 1; with 5 module progresses getCount gives 3 pages,
        // which show indices 1, 2 and 3.
        return NeedsAnalysisModuleFragment.newInstance(progress.moduleProgresses!![position + 1].module)
                .also { fragments.add(it) }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The fragment from super can be one the FragmentManager restored instead of one from
        // getItem, so the loop first fills the list up to position and then the slot is
        // overwritten with the fragment actually shown.
        val fragment = super.instantiateItem(container, position) as NeedsAnalysisModuleFragment
        while (fragments.size <= position) {
            getItem(fragments.size)
        }
        fragments[position] = fragment
        return fragment
    }

    override fun getCount() = progress.moduleProgresses!!.size - 2

    fun collectData() = if (fragments.size > 0) fragments[vTabs.currentItem].collectData() else null

    /**
     * Has no empty check, so the current page must already be instantiated.
     */
    fun showError(errors: List<ModuleError>) {
        fragments[vTabs.currentItem].showError(errors)
    }

    fun getContentHeight() = if (fragments.size > 0) fragments[vTabs.currentItem].getContentHeight() else null

    fun scrollToTop() {
        if (fragments.size > 0) {
            fragments[vTabs.currentItem].scrollToTop()
        }
    }
}
