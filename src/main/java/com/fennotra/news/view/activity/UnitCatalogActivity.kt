/*
 * Shows a tabbed catalog. When online, onCreate starts one main-thread coroutine that launches
 * four loaders in parallel: private curricula, public curricula, the unit list and the started
 * units. It waits for all of them, then builds the tabs. When offline, it builds the tabs at once.
 * createTabs turns the cached grouped goals and the loaded curricula into CatalogPagerItem
 * entries, and the pager adapter maps each entry to a fragment. Once the pager is attached, the
 * intent's URI goes to processDeepLink, whose block picks a tab and posts catalog events on the
 * bus. onDestroy cancels the load job.
 */
package com.fennotra.news.view.activity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.model.CatalogEvent
import com.fennotra.news.model.Curricula
import com.fennotra.news.model.Goal
import com.fennotra.news.model.UnitListLoadedEvent
import com.fennotra.news.view.custom.SlidingTabLayout
import com.fennotra.news.view.fragment.CurriculaCatalogFragment
import com.fennotra.news.view.fragment.ExploreContainerFragment
import com.fennotra.news.view.fragment.UnitCatalogFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class UnitCatalogActivity : ActionBarFragmentActivity() {

    private lateinit var mSlidingTabLayout: SlidingTabLayout
    /**
     * Filled only by createTabs. The adapter reads it by position, so list order is tab order.
     */
    private val mTabs = ArrayList<CatalogPagerItem>()
    private lateinit var progressBar: ProgressBar


    /**
     * Each subclass sets title and tabOrganizationId from its constructor in init. The base class
     * adds no tab content of its own.
     */
    open class CatalogPagerItem {

        open var title: String = ""
        var tabOrganizationId: Int = 0
    }

    class CatalogGoalPagerItem(
        title: String, orgId: Int,
        val tabGoals: List<Goal>
    ) :
        CatalogPagerItem() {

        /**
         * Reads go to the base property, which init fills from the constructor argument, so
         * getPageTitle returns the title that was passed in.
         */
        override var title: String = ""
            get() = super.title

        init {
            super.title = title
            super.tabOrganizationId = orgId
        }
    }

    class CatalogMediaPagerItem(title: String, orgId: Int) :
        CatalogPagerItem() {

        override var title: String = ""
            get() = super.title

        init {
            super.title = title
            super.tabOrganizationId = orgId
        }
    }

    class CatalogCurriculaPagerItem(
        title: String,
        orgId: Int,
        var mTabPublicCurricula: Curricula?,
        var mTabCurricula: Curricula?
    ) :
        CatalogPagerItem() {

        override var title: String = ""
            get() = super.title

        init {
            super.title = title
            super.tabOrganizationId = orgId
        }
    }

    private inner class CatalogPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Picks the fragment by the item's runtime type. Media items and any other type both get
         * an ExploreContainerFragment.
         */
        override fun getItem(i: Int): Fragment {

            val fragment: Fragment
            if (mTabs[i] is CatalogGoalPagerItem) {
                val item = mTabs[i] as CatalogGoalPagerItem
                fragment = UnitCatalogFragment.newInstance(item.tabGoals, mTabs[i].tabOrganizationId)
            } else if (mTabs[i] is CatalogMediaPagerItem) {
                fragment = ExploreContainerFragment.newInstance()
            } else if (mTabs[i] is CatalogCurriculaPagerItem) {
                val item = mTabs[i] as CatalogCurriculaPagerItem
                fragment = CurriculaCatalogFragment.newInstance(
                    item.mTabPublicCurricula, item.mTabCurricula,
                    mTabs[i].tabOrganizationId
                )
            } else {
                fragment = ExploreContainerFragment.newInstance()
            }
            return fragment
        }

        override fun getCount(): Int {
            return mTabs.size
        }

        override fun getPageTitle(position: Int): String {
            return mTabs[position].title
        }
    }

    private lateinit var mViewPager: ViewPager

    private var curricula: Curricula? = null
    private var publicCurricula: Curricula? = null
    private var loadJob: Job? = null


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skips the layout and the loading when the activity is already finishing.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.activity_catalog)

        setTitle(getString(R.string.catalog))

        mViewPager = findViewById(R.id.viewpager)
        mSlidingTabLayout = findViewById(R.id.sliding_tabs)
        progressBar = findViewById(R.id.empty)
        if (NetworkHelper.isOnline()) {
            // The job is kept so onDestroy can cancel it. The four loaders are launched in this
            // coroutine's scope, so cancelling it cancels them too.
            loadJob = GlobalScope.launch(Dispatchers.Main) {
                progressBar.visibility = View.VISIBLE
                try {
                    val jobs = arrayOf(
                        loadCurricula(this),
                        loadPublicCurricula(this),
                        loadGoalsData(this),
                        loadStartedGoalsData(this)
                    )
                    // Waits for all four loaders. Each loader wraps its request in runCatching, so
                    // a failed request leaves its value unset and the join still completes.
                    joinAll(*jobs)
                } catch (e: Exception) {
                    // Rethrows cancellation, so a cancel from onDestroy neither shows the toast
                    // nor calls finish.
                    if (e is CancellationException) throw e
                    Toast.makeText(this@UnitCatalogActivity, R.string.error_try_again_later, Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
                progressBar.visibility = View.GONE
                createView()
            }
        } else {
            createView()
        }
    }

    override fun onDestroy() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

    /**
     * Must run after the loads, because createTabs reads the curricula fields and the goal cache
     * that the loaders fill.
     */
    private fun createView() {
        createTabs()

        mViewPager.adapter = CatalogPagerAdapter(supportFragmentManager)

        mSlidingTabLayout.setViewPager(mViewPager)
        mSlidingTabLayout.setDistributeEvenly(true)
        mSlidingTabLayout.setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {

            override fun getIndicatorColor(i: Int): Int {
                return ContextCompat.getColor(this@UnitCatalogActivity, R.color.primary)
            }
        })

        // Runs after the adapter is set, because the deep-link handling reads the adapter's count.
        moveByExtra()
    }

    private fun moveByExtra() {
        val deepDataUri = intent.getData()
        processDeepLink(deepDataUri) {
            // Example: segments [x, catalog, units, 5] match here, select tab 1 and post
            // SwipeUnit("5"). With only three segments, the tab changes and no event is posted.
            if (deepDataUri?.pathSegments != null && deepDataUri.pathSegments.size >= 3 && deepDataUri.pathSegments[1] == "catalog") {
                when (deepDataUri.pathSegments[2]) {
                    "real-media" -> {
                        // createTabs always appends the media tab last, so count - 1 selects it.
                        mViewPager.currentItem = mViewPager.adapter!!.count - 1
                        val type: String? = deepDataUri.getQueryParameter("media_type")

                        if (type != null) {
                            // The event carries the media_type query value and is posted 500 ms
                            // after the tab switch.
                            mViewPager.postDelayed({
                                BusProvider.post(CatalogEvent.SwipeRealMedia(type))
                            }, 500)
                        }
                    }
                    "units" -> {
                        // Fixed index 1. In the example tab list [courses, units, custom, media]
                        // this is the units tab. When no curricula tab exists, index 1 is the
                        // second goal tab or, if there is no second goal tab, the media tab.
                        mViewPager.setCurrentItem(1, true)

                        if (deepDataUri.pathSegments.size > 3) {
                            val orgID = deepDataUri.pathSegments[3]
                            BusProvider.post(CatalogEvent.SwipeUnit(orgID))
                        }
                    }
                    "courses" -> {
                        mViewPager.setCurrentItem(0, true)

                        if (deepDataUri.pathSegments.size > 3) {
                            val orgID = deepDataUri.pathSegments[3]
                            BusProvider.post(CatalogEvent.SwipeCurriculaEvent(orgID))
                        }
                    }
                }
            }

            // Checked on its own, after the catalog branch. It needs "activities" as the first
            // segment and at least three segments, and it also opens the last (media) tab.
            if (deepDataUri?.pathSegments != null && deepDataUri.pathSegments.size >= 3 && deepDataUri.pathSegments[0] == "activities") {
                mViewPager.currentItem = mViewPager.adapter!!.count - 1

                mViewPager.postDelayed({
                    // The lesson id is the fourth segment. OpenLesson is only posted when that
                    // segment exists, 500 ms after the tab switch.
                    if (deepDataUri.pathSegments.size > 3) {
                        val activityId = deepDataUri.pathSegments[3]
                        BusProvider.post(CatalogEvent.OpenLesson(activityId))
                    }
                }, 500)
            }
        }
    }

    /**
     * Runs the blocking execute() call on Interactors.iCoroutine.default. It caches the body,
     * which may be null, and then posts UnitListLoadedEvent from that background thread. Any
     * exception is swallowed by runCatching.
     */
    private fun loadGoalsData(scope: CoroutineScope) = scope.launch(Interactors.iCoroutine.default) {
        runCatching {
            val goals = Interactors.client.getUnits("True").execute().body()

            AppController.get().cacheManager.goals = goals

            BusProvider.post(UnitListLoadedEvent())
        }
    }

    private fun loadStartedGoalsData(scope: CoroutineScope) = scope.launch(Interactors.iCoroutine.default) {
        runCatching {
            val userProgress = Interactors.client.getUserProgress().execute().body()
            // startedGoals is only replaced when the response has a non-null activeUnits list.
            userProgress?.activeUnits?.let { AppController.get().cacheManager.startedGoals = it }
        }
    }

    private fun loadPublicCurricula(scope: CoroutineScope) = scope.launch(Interactors.iCoroutine.default) {
        runCatching {
            // Written on a background dispatcher. createTabs reads it on the main thread after
            // joinAll.
            publicCurricula = Interactors.client.getCurricula(true).execute().body()
        }
    }

    private fun loadCurricula(scope: CoroutineScope) = scope.launch(Interactors.iCoroutine.default) {
        runCatching {
            curricula = Interactors.client.getCurricula(false).execute().body()
        }
    }

    /**
     * Tab order is: an optional curricula tab, then one goal tab per group key in the sparse
     * array's order, then the media tab. Example: keys 0 and 7 with non-empty curricula give
     * [courses, units, custom, media].
     */
    private fun createTabs() {
        val groupedGoals = AppController.get().cacheManager.groupedGoals

        // With no grouped goals or no network, the only tab is the media tab, and the curricula
        // are ignored.
        if (groupedGoals.size() == 0 || !NetworkHelper.isOnline()) {
            mTabs.add(CatalogMediaPagerItem(getString(R.string.real_media), 1))
            return
        }

        // A curricula tab is added when either list is non-empty. Both lists, possibly null, go
        // into the one tab.
        if (curricula?.isNotEmpty() == true || publicCurricula?.isNotEmpty() == true) {
            mTabs.add(CatalogCurriculaPagerItem(getString(R.string.publicCoursesDisplayName), 1, publicCurricula, curricula))
        }

        for (i in 0 until groupedGoals.size()) {
            val key = groupedGoals.keyAt(i)
            val goals = groupedGoals.valueAt(i)

            // Group key 0 gets the standard units title. Every other organization id gets the
            // custom-units title.
            if (key == 0)
                mTabs.add(CatalogGoalPagerItem(getString(R.string.units), key, goals))
            else
                mTabs.add(CatalogGoalPagerItem(getString(R.string.customUnitsDisplayName), key, goals))
        }

        mTabs.add(CatalogMediaPagerItem(getString(R.string.real_media), 1))
    }
}
