/*
 * Exercises the unit catalog opened from the guide's side drawer. It covers the Units, Custom
 * units, Public courses and Real media tabs, unit activation with its three-unit limit, and
 * explore categories with paging, search and offline saving, plus the offline-only catalog.
 * Learner supplies the signed-in guide, started-intent capture, recorded request paths and the
 * network switch, and online() turns the network back on after each test. The helpers chain
 * together: catalog opens the screen and waits for the pager, tab selects a page and returns its
 * fragment view, row scrolls a list until a titled row appears, and activeUnits reads the active
 * units from the backend state.
 */
package com.fennotra.news.guide

import android.content.Intent
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.ExpandableListView
import org.junit.After
import android.widget.ImageView
import android.app.job.JobScheduler
import com.fennotra.news.datalayer.CacheJobService
import com.fennotra.news.view.activity.ExploreSequenceActivity
import android.widget.GridView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.view.fragment.ExploreContainerFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.fragment.ActivateGoalDialogFragment
import org.robolectric.shadows.ShadowToast
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.activity.UnitCatalogActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = Learner.reset()

    /** The catalog, opened from the guide's drawer, with its tabs built. */
    private fun catalog(guide: GuideActivity = Learner.guide()): UnitCatalogActivity {
        // Calls the drawer handler directly, then opens whatever UnitCatalogActivity intent the
        // guide started.
        guide.handleSideNavigationClick(guide.findViewById(R.id.sidenav_catalog))
        val catalog = Learner.open(Learner.started(UnitCatalogActivity::class.java)) as UnitCatalogActivity
        // Waits until the pager adapter has pages, then gives the first page 300 ms to lay out.
        assertTrue(Host.settle { (pager(catalog).adapter?.count ?: 0) > 0 })
        Host.settle(300)
        return catalog
    }

    private fun pager(c: UnitCatalogActivity) = c.findViewById<ViewPager>(R.id.viewpager)

    /** The catalog closed before its lists arrive: nothing is built on the closed screen. */
    @Test
    fun catalogClosedWhileLoading() {
        val guide = Learner.guide()
        guide.handleSideNavigationClick(guide.findViewById(R.id.sidenav_catalog))
        // Only create runs, so the screen is destroyed before its lists arrive; after 2 seconds of
        // replies the pager must still have no adapter.
        val controller = Robolectric.buildActivity(UnitCatalogActivity::class.java, Learner.started(UnitCatalogActivity::class.java)).create()
        controller.destroy()
        Host.settle(2000)
        assertEquals(null, pager(controller.get()).adapter)
    }

    /** The user picks the tab with this title; returns the page's view. */
    private fun tab(c: UnitCatalogActivity, title: String): View {
        val p = pager(c)
        // Finds the page index by title; first throws if no page has that title.
        val i = (0 until p.adapter!!.count).first { p.adapter!!.getPageTitle(it) == title }
        p.currentItem = i
        Host.settle(300)
        // instantiateItem returns the fragment already held for that position, whose view the
        // caller then searches.
        return (p.adapter as FragmentPagerAdapter).instantiateItem(p, i).let { (it as Fragment).view!! }
    }

    /** The row of a list showing [title], scrolled into view. */
    private fun row(list: AbsListView, title: String): View {
        // Selects each position in turn so the list lays out rows near it, then looks through the
        // visible children for the title; this works for both lists and grids.
        for (i in 0 until list.adapter.count) {
            list.setSelection(i)
            Host.settle(100)
            for (c in 0 until list.childCount) if (texts(list.getChildAt(c)).contains(title)) return list.getChildAt(c)
        }
        throw AssertionError("no row $title")
    }

    /**
     * Collects the text of every TextView below v, depth first; other leaves add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    private fun units(tab: View) = tab.findViewById<ListView>(R.id.list)
    private fun activate(tab: View, title: String) =
        row(units(tab), title).findViewById<Button>(R.id.btn_skill_units_catalog_activate)

    /**
     * Keys of the units whose active flag is true, sorted so that comparisons do not depend on map
     * order.
     */
    private fun activeUnits() = Backend.stub.userState(Learner.EMAIL).getAsJsonObject("units").entrySet()
        .filter { it.value.asJsonObject.get("active")?.asBoolean == true }.map { it.key }.sorted()

    @Test
    fun unitsActivateUpToThreeThenTheReplaceDialogSwapsOne() {
        val guide = Learner.guide()
        val units = tab(catalog(guide), "Units")
        assertEquals("Active", activate(units, "Everyday Shopping").text.toString())
        val kitchen = activate(units, "Kitchen Talk")
        assertEquals("Start this unit", kitchen.text.toString())
        // Activating a unit starts the guide and shows a toast.
        kitchen.performClick()
        Learner.started(GuideActivity::class.java)
        assertEquals(guide.getString(R.string.new_unit_activated), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("101", "102", "106"), activeUnits())

        // back on the guide the third unit shows; a fourth asks which one to replace
        Learner.comeBack(guide)
        // With three units active, the guide's pager shows three pages.
        assertTrue(Host.settle { guide.mViewPager.adapter!!.count == 3 })
        val catalog = catalog(guide)
        // A fourth activation is not applied at once: the active set stays the same and a dialog
        // lists the three current units so one can be replaced.
        activate(tab(catalog, "Custom units"), "Northwind Safety").performClick()
        Host.idle()
        assertEquals(listOf("101", "102", "106"), activeUnits())
        val dialog = catalog.supportFragmentManager.findFragmentByTag("TAG_DIALOG") as ActivateGoalDialogFragment
        val v = dialog.view!!
        assertEquals(listOf("Everyday Shopping", "Travel Basics", "Kitchen Talk"),
            listOf(R.id.txt_goal_title_one, R.id.txt_goal_title_two, R.id.txt_goal_title_three).map { v.findViewById<TextView>(it).text.toString() })
        // Removing the second unit, Travel Basics, swaps it out, and the guide is started with the
        // new unit's id in the unit extra.
        v.findViewById<View>(R.id.btn_goal_remove_two).performClick()
        assertEquals("108", Learner.started(GuideActivity::class.java).getStringExtra("unit"))
        assertEquals(listOf("101", "106", "108"), activeUnits())
        // The replaced unit's progress is updated with a PATCH.
        assertTrue(Learner.paths().any { it.startsWith("PATCH /api/v0/units/102/unit-progresses/trk-102") })
    }

    private fun explore(c: UnitCatalogActivity): ExploreContainerFragment {
        tab(c, "Real media")
        // single fails unless the media tab created exactly one explore container.
        return c.supportFragmentManager.fragments.filterIsInstance<ExploreContainerFragment>().single()
    }

    /**
     * The grid lives in whichever child fragment currently fills the container, so it changes with
     * each category.
     */
    private fun grid(e: ExploreContainerFragment) =
        e.childFragmentManager.findFragmentById(R.id.container)!!.view!!.findViewById<GridView>(R.id.grid_explore_grid)

    private fun titles(e: ExploreContainerFragment): List<String> {
        val g = grid(e)
        // Titles of the grid adapter's items, or an empty list while there is no adapter.
        return (0 until (g.adapter?.count ?: 0)).map { (g.adapter.getItem(it) as ResourceHelper).title }
    }

    /** The user picks an explore category; waits for its first page. */
    private fun category(e: ExploreContainerFragment, label: String): List<String> {
        val tabs = e.view!!.findViewById<TabLayout>(R.id.tab_layout)
        // The container's fragment before the switch; waiting for a different one with its loading
        // view gone means the new category's first page is shown.
        val before = e.childFragmentManager.findFragmentById(R.id.container)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == label }.select()
        assertTrue(Host.settle { e.childFragmentManager.findFragmentById(R.id.container).let { it != before &&
            it?.view?.findViewById<View>(R.id.practice_loading_container)?.visibility == View.GONE } })
        return titles(e)
    }

    @Test
    fun exploreCategoriesSearchPagingSaveDeleteAndOpen() {
        Backend.stub.giveTrial(Learner.EMAIL, 5)
        val catalog = catalog()
        val e = explore(catalog)
        assertEquals(listOf("All", "Popular", "Read", "Videos", "Images", "Converse", "Downloaded"),
            e.view!!.findViewById<TabLayout>(R.id.tab_layout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } })
        // The first page holds 10 items.
        assertTrue(Host.settle { titles(e).size == 10 })
        // paging: scrolling near the end asks for the next page
        grid(e).setSelection(9)
        // A second page, fetched as page 2 of all, brings the total to 14.
        assertTrue(Host.settle { titles(e).size == 14 })
        assertTrue(Learner.paths().any { it.startsWith("GET /explore/all/2") })
        // leaving and coming back loads the list again from its first page
        Learner.comeBack(catalog)
        assertTrue(Host.settle { titles(e).size == 10 })
        grid(e).setSelection(9)
        assertTrue(Host.settle { titles(e).size == 14 })
        assertEquals(listOf("Watch: The Interview", "Market Words"), category(e, "Popular").take(2))
        val read = category(e, "Read")
        // Read filters by kind: it has eight items, including the reading lesson but not the
        // listening one.
        assertTrue(read.size == 8 && "Reading: Market Morning" in read && "Listen: Rain on the Window" !in read)

        // search within the category
        val search = catalog.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.explore_search).actionView as SearchView
        search.setQuery("airport", true)
        // The query runs within the Read category from its first page, as the recorded path shows.
        assertTrue(Host.settle { titles(e) == listOf("Airport Memory", "Airport Bubbles") })
        assertTrue(Learner.paths().contains("GET /explore/read/1?perpage=10&query=airport"))

        // save a lesson for offline use: the host runs the download job
        val row = row(grid(e), "Airport Memory")
        row.findViewById<View>(R.id.save_button).performClick()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Saving schedules a job whose extras carry the resource id that is downloaded next.
        assertTrue(Host.settle { scheduler.allPendingJobs.isNotEmpty() })
        val resId = scheduler.allPendingJobs[0].extras.getString(CacheJobService.KEY_RESOURCE_ID)!!
        assertTrue(Host.settle { row.findViewById<View>(R.id.save_progress).visibility == View.VISIBLE })
        // download is called directly with the scheduled id and must report success.
        assertTrue(CacheJobService.download(app, resId))
        // The progress indicator shows while the save is pending and hides once the download is
        // done, and the button then shows the saved icon.
        assertTrue(Host.settle { row.findViewById<View>(R.id.save_progress).visibility == View.GONE })
        assertEquals(R.drawable.saved, shadowOf(row.findViewById<ImageView>(R.id.save_button).drawable).createdFromResId)
        assertEquals(listOf("Airport Memory"), category(e, "Downloaded"))

        // open it: the lesson player starts on it
        row(grid(e), "Airport Memory").performClick()
        val lesson = Learner.started(ExploreSequenceActivity::class.java)
        assertEquals(resId, lesson.getStringExtra("lesson"))
        assertTrue(lesson.getBooleanExtra("explore", false))

        // delete it from the device: it leaves the downloaded tab
        row(grid(e), "Airport Memory").findViewById<View>(R.id.save_button).performClick()
        // Tapping save on a saved lesson deletes it; switching to All and back reloads Downloaded,
        // which is then empty.
        category(e, "All")
        assertEquals(emptyList<String>(), category(e, "Downloaded"))
    }

    @Test
    fun coursesEnrolExpandAndActivateAUnit() {
        val courses = tab(catalog(), "Public courses")
        val list = courses.findViewById<ExpandableListView>(R.id.recycler)
        var career = row(list, "Career English")
        val enrol = career.findViewById<Button>(R.id.btn_enroll_curriculum)
        assertEquals("Enroll", enrol.text.toString())
        enrol.performClick()
        // The row is looked up again inside the wait because the list rebuilds its views after
        // enrolment.
        assertTrue(Host.settle { row(list, "Career English").findViewById<Button>(R.id.btn_enroll_curriculum).text.toString() == "Enrolled" })
        assertTrue(Backend.stub.userState(Learner.EMAIL).getAsJsonArray("curricula").any { it.asString == "c-career" })

        // expand: the course's units are listed under it
        career = row(list, "Career English")
        career.findViewById<View>(R.id.txt_skill_curriculum_catalog_category).performClick()
        val unitsView = career.findViewById<ViewGroup>(R.id.unit_list_view)
        // The expanded course lists its two units inside the row.
        assertTrue(Host.settle { unitsView.childCount == 2 })
        val interviews = (0 until unitsView.childCount).map { unitsView.getChildAt(it) }.first { "Job Interviews" in texts(it) }
        interviews.findViewById<Button>(R.id.btn_skill_units_catalog_activate).performClick()
        Learner.started(GuideActivity::class.java)
        // Activating a unit from inside the course adds it to the active set.
        assertEquals(listOf("101", "102", "103"), activeUnits())
    }

    @Test
    fun offlineCatalogShowsOnlyTheDownloadedLessons() {
        Backend.stub.giveTrial(Learner.EMAIL, 5)
        val guide = Learner.guide()
        val e = explore(catalog(guide))
        assertTrue(Host.settle { titles(e).size == 10 })
        row(grid(e), "Market Words").findViewById<View>(R.id.save_button).performClick()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        assertTrue(Host.settle { scheduler.allPendingJobs.isNotEmpty() })
        // The lesson is saved the same way as in the media test, so it exists on the device before
        // going offline.
        assertTrue(CacheJobService.download(app, scheduler.allPendingJobs[0].extras.getString(CacheJobService.KEY_RESOURCE_ID)!!))

        // the connection drops; the catalog opened now has only the media tab, with only the downloaded tab
        Learner.network(false)
        val offline = catalog(guide)
        // Offline, the catalog builds only one page.
        assertEquals(1, pager(offline).adapter!!.count)
        val o = explore(offline)
        val tabs = o.view!!.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Downloaded"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(Host.settle { titles(o) == listOf("Market Words") })
        // Requests recorded so far are cleared, so the empty list below shows that opening the
        // saved lesson made no request.
        Backend.stub.clearRequests()
        row(grid(o), "Market Words").performClick()
        assertEquals("x-market-words", Learner.started(ExploreSequenceActivity::class.java).getStringExtra("lesson"))
        assertTrue(Learner.paths().isEmpty())
    }

    /**
     * Runs after every test so that a test which turned the network off does not leave it off.
     */
    @After fun online() = Learner.network(true)
}
