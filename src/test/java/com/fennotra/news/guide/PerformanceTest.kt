/*
 * Checks the performance screen reached from the guide's level menu, whose ViewPager holds the
 * level, skills and units pages at indices 2, 0 and 1. page selects a page, waits briefly and gets
 * its fragment's view through the adapter. texts gathers visible text in view-tree order and
 * charts finds chart views, so the checks read what the user would see. The test compares labels,
 * percentages and the mean of a chart's points with what the backend stub serves, and confirms
 * that each data source was requested.
 */
package com.fennotra.news.guide

import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.activity.PerformanceActivity
import org.achartengine.GraphicalView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PerformanceTest {
    @Before fun setUp() = Learner.reset()

    private fun page(p: PerformanceActivity, i: Int): View {
        val pager = p.findViewById<ViewPager>(R.id.viewpager)
        // Selecting the page first lets the pager create its fragment, so instantiateItem returns
        // that fragment rather than a new one.
        pager.currentItem = i
        Host.settle(300)
        // view!! fails if the fragment has not created its view yet.
        return ((pager.adapter as FragmentPagerAdapter).instantiateItem(pager, i) as Fragment).view!!
    }

    /**
     * A hidden view is skipped together with all its children; the output follows view-tree order,
     * which the index checks below rely on.
     */
    private fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList()
        else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Charts are collected at any depth, whether or not they are visible.
     */
    private fun charts(v: View): List<GraphicalView> =
        if (v is GraphicalView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { charts(v.getChildAt(it)) } else emptyList()

    @Test
    fun levelMenuOpensPerformanceWithLevelSkillsAndUnitChart() {
        val guide = Learner.guide()
        shadowOf(guide).clickMenuItem(R.id.menu_user_level)
        // started passes over any other starts and returns the performance intent, which open then
        // launches.
        val p = Learner.open(Learner.started(PerformanceActivity::class.java)) as PerformanceActivity
        val pager = p.findViewById<ViewPager>(R.id.viewpager)
        // The level menu opens the pager on page 2, the level page.
        assertEquals(2, pager.currentItem)

        // my level: the level now, and the placement-test history from the backend
        val level = page(p, 2)
        // Waits on the total score because the placement history is shown only after the backend
        // has answered.
        assertTrue(Host.settle { "Total score: 62" in texts(level) })
        val t = texts(level)
        // The level name is the first visible text on the page.
        assertEquals("Low intermediate", t[0])
        assertTrue(t.containsAll(listOf("Starting level", "High beginner", "Proficiency assessment", "Reading: 66", "Grammar: 61")))

        // skills: each skill's share of right answers in the history
        val skills = page(p, 0).findViewById<ListView>(R.id.list)
        assertTrue(Host.settle { "77%" in texts(skills) })
        val s = texts(skills)
        // Each skill's percentage is the text that directly follows its label in tree order, for
        // example Total then 77%.
        assertEquals("77%", s[s.indexOf("Total") + 1])
        assertEquals("75%", s[s.indexOf("Listening") + 1])

        // units: each active unit's average; expanded, its scores as a line chart
        val units = page(p, 1).findViewById<ExpandableListView>(R.id.list)
        assertTrue(Host.settle { "81% average" in texts(units) })
        assertTrue(texts(units).containsAll(listOf("Everyday Shopping", "0% average", "Travel Basics")))
        // Expanding group 1 adds its line chart as a child view.
        units.expandGroup(1)
        assertTrue(Host.settle { charts(units).isNotEmpty() })
        val series = charts(units).single().dataset.getSeriesAt(0)
        assertTrue(series.itemCount > 0)
        // The rounded mean of the series' y values must equal the 81% average shown; for example,
        // points 80 and 82 give 81.
        assertEquals(81, Math.round((0 until series.itemCount).sumOf { series.getY(it) } / series.itemCount).toInt())
        // Each page's data source must have been requested.
        assertTrue(Learner.paths().containsAll(listOf("GET /scores", "GET /progress", "GET /assessment/completed", "GET /tracks?status=active")))
    }
}
