/*
 * Shows the user's active units as swipeable pages and starts the selected one, either as a lesson
 * sequence or as an achievement test. Summaries come from the data helper's trackSummary stream,
 * which is requested on create, on every resume, on retry and on reload events. Each result goes
 * through onActiveTracksSummaryLoaded, which stores the list and then handles a goal deep link, a
 * pending "unit" extra or an experience sync. Storing the list builds one ResourceHelper per
 * summary in the same order, so page, summary and helper share an index, and onLoadChanged drives
 * the save area from the current page's helper. Starting a unit hides the start button until a
 * loading callback, or a non-OK result for request code 33, shows it again.
 */
package com.fennotra.news.view.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.analytics.HitBuilders
import com.squareup.otto.Subscribe
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.datalayer.RAchievementTest
import com.fennotra.news.datalayer.RTrack
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.datalayer.UserExperienceServiceNow
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.mixin.Utility
import com.fennotra.news.model.ExperienceJobFinished
import com.fennotra.news.model.InternetStateChanged
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.model.TrackSummary
import com.fennotra.news.view.fragment.GoalFragment
import com.fennotra.news.view.fragment.TrialExpiredDialog
import com.fennotra.news.view.fragment.VaguePaywallDialog

import me.relex.circleindicator.CircleIndicator

class GuideActivity : ActionBarFragmentActivity() {
    internal lateinit var mViewPager: ViewPager
    internal lateinit var mStartButton: Button
    private lateinit var progress: View

    /**
     * Summaries behind the pager, set only through the private setter below. The setter needs
     * mViewPager to be initialised, because it notifies the adapter and reads the current page.
     */
    internal var mTrackSummaryList: List<TrackSummary>? = null
        private set(trackSummaryList) {
            field = trackSummaryList
            mViewPager.adapter?.notifyDataSetChanged()
            // Helpers are mapped in list order, so resourceHelpers[i] belongs to page i. A summary
            // without a currentResource throws here.
            resourceHelpers = field!!.map { ResourceHelper(it.currentResource!!.id) }
            resourceHelpers?.forEach {
                // Keeps the current page inside a list that shrank. With page 4 selected and three
                // new summaries, the page becomes 2 before it is used as an index.
                if (mTrackSummaryList!!.size <= mViewPager.currentItem) {
                    mViewPager.currentItem = mTrackSummaryList!!.size - 1
                }
                // Applies the helper's present state at once when it belongs to the visible page;
                // the subscription below handles later changes.
                if (it.id == mTrackSummaryList!![mViewPager.currentItem].currentResource!!.id) {
                    onLoadChanged(it.loadingState)
                }
                // Later loading states update the save area only while this helper's resource is
                // still on the visible page. Errors from the stream are ignored.
                it.subscribeOnLoading.subscribe({ state ->
                    if (it.id == mTrackSummaryList!![mViewPager.currentItem].currentResource!!.id) {
                        onLoadChanged(state)
                    }
                }, {})
            }
        }
    private lateinit var mErrorContainer: LinearLayout
    private lateinit var saveLayout: FrameLayout
    private lateinit var saveButton: ImageView
    private lateinit var saveProgress: ProgressBar
    /**
     * Parallel to mTrackSummaryList and null until the first non-empty list is stored, which is
     * why lookups by page use safe calls.
     */
    private var resourceHelpers: List<ResourceHelper>? = null

    private lateinit var goalAdapter: GoalFragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops setup when the activity is already finishing after the superclass onCreate, so no
        // layout, listeners or bus subscriptions are created.
        if (isFinishing) return
        setContentView(R.layout.activity_guide)
        setTitle(R.string.blackGuide)
        saveLayout = findViewById(R.id.save_layout)
        progress = findViewById(R.id.progress)
        saveButton = findViewById(R.id.save_button)
        saveProgress = findViewById(R.id.save_progress)

        goalAdapter = GoalFragmentAdapter(supportFragmentManager)

        mViewPager = findViewById(R.id.pager)
        // Keeps two pages on each side of the current one alive.
        mViewPager.offscreenPageLimit = 2

        mViewPager.adapter = goalAdapter

        val indicator = findViewById<View>(R.id.indicator) as CircleIndicator
        indicator.setViewPager(mViewPager)
        // The indicator observes the adapter, so its dot count follows every notifyDataSetChanged
        // call.
        goalAdapter.registerDataSetObserver(indicator.dataSetObserver)

        mErrorContainer = findViewById(R.id.goal_error_container)

        mStartButton = findViewById(R.id.btn_start_lesson)
        mStartButton.setOnClickListener { onStartTrackClick(TrackEvent.StartTrackClickEvent()) }

        // With no list yet, the summaries are requested and the rest happens in
        // onActiveTracksSummaryLoaded. Otherwise the start button shows and any deep link or
        // "unit" extra is handled right away.
        if (mTrackSummaryList == null || mTrackSummaryList!!.isEmpty()) {
            AppController.get().dataHelper.trackSummary.subscribe(
                    { onActiveTracksSummaryLoaded(it) },
                    { it.printStackTrace() })
        } else {
            mStartButton.visibility = View.VISIBLE

            processDeepLink(intent.data) {
                intent.data?.let { uri ->
                    if (uri.pathSegments.size == 4 && uri.pathSegments[2] == "goal") {
                        var index = -1
                        for (trackSummary in mTrackSummaryList!!) {
                            index++
                            if (trackSummary.id == uri.pathSegments[3]) {
                                break
                            }
                        }
                    }
                }

                // Here the "unit" extra is matched against goalId. It is removed before starting
                // so that the same unit is not started twice.
                mTrackSummaryList?.firstOrNull { it.goalId == intent.getStringExtra("unit") }?.apply {
                    intent.removeExtra("unit")
                    startTrack(this)
                }
            }
        }

        // Retry hides the start button until a non-empty list arrives and
        // onActiveTracksSummaryLoaded shows it again.
        findViewById<Button>(R.id.btn_goal_retry).setOnClickListener {
            mStartButton.visibility = GONE
            AppController.get().dataHelper.trackSummary.subscribe(
                    { onActiveTracksSummaryLoaded(it) },
                    { it.printStackTrace() })
        }
        // On first create resourceHelpers is null, so the state is null. The save area then takes
        // the save-icon branch and is shown only when online.
        onLoadChanged(resourceHelpers?.get(mViewPager.currentItem)?.loadingState)

        // Going offline hides the save area. When the current helper reports state 2, getTrack is
        // requested for the current summary and its result is ignored.
        saveLayout.setOnClickListener {
            if (!NetworkHelper.isOnline()) saveLayout.visibility = GONE
            resourceHelpers?.get(mViewPager.currentItem)?.let {
                if (it.loadingState == 2) {
                    AppController.get().dataHelper.getTrack(mTrackSummaryList!![mViewPager.currentItem]).subscribe({}, {})
                }
            }
        }

        // Connectivity changes re-run onLoadChanged, because state 1 and the fallback branch
        // depend on NetworkHelper.isOnline.
        bus.subscribe(InternetStateChanged::class) {
            onLoadChanged(resourceHelpers?.get(mViewPager.currentItem)?.loadingState)
        }
        // Hides the spinner that checkLatestLesson shows, once the experience job reports it is
        // finished.
        bus.subscribe(ExperienceJobFinished::class) { progress.visibility = View.GONE }

        VoxyApiHelper.getActivityMetadata()
        VoxyApiHelper.requestPreferences()
        VoxyApiHelper.requestFeatures()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Each page change shows the save state of the new page's helper, looked up by the page
        // index.
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                onLoadChanged(resourceHelpers?.get(position)?.loadingState)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onResume() {
        super.onResume()
        Utility.checkGooglePlayServices(this)

        // Preferences are requested on every resume, and a mustTakeVpa of 1 sends the user to the
        // forced activity. The summaries are then requested again, so each return to this screen
        // reruns the deep link and "unit" checks in onActiveTracksSummaryLoaded.
        VoxyApiHelper.requestPreferences()
        if (appController().preferences.mustTakeVpa == 1) {
            takeUserToForcedVpaActivity()
        }
        AppController.get().dataHelper.trackSummary.subscribe(
                { onActiveTracksSummaryLoaded(it) },
                { it.printStackTrace() })
    }

    @Subscribe
    fun onReloadTrackSummaryEvent(event: TrackEvent.ReloadTrackSummaryEvent) {
        AppController.get().dataHelper.trackSummary.subscribe(
                { onActiveTracksSummaryLoaded(it) },
                { it.printStackTrace() })
    }

    /**
     * Sets the save area for the visible page. It is hidden when that unit is test-ready. State 1
     * shows the spinner, 0 or 4 show the saved icon, and anything else, null included, shows the
     * save icon. State 1 and the fallback hide the whole area offline, while 0 and 4 leave it
     * visible.
     */
    fun onLoadChanged(state: Int?) {
        if (mTrackSummaryList?.get(mViewPager.currentItem)?.achievementTestReady == true) {
            saveLayout.visibility = GONE
            return
        }
        saveLayout.visibility = View.VISIBLE
        when (state) {
            1 -> {
                saveButton.visibility = View.GONE
                saveProgress.visibility = View.VISIBLE
                saveLayout.visibility = if (NetworkHelper.isOnline()) View.VISIBLE else GONE
            }
            0, 4 -> {
                saveButton.visibility = View.VISIBLE
                saveButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.saved))
                saveProgress.visibility = View.GONE
            }
            else -> {
                saveButton.visibility = View.VISIBLE
                saveButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.save))
                saveProgress.visibility = View.GONE
                saveLayout.visibility = if (NetworkHelper.isOnline()) View.VISIBLE else GONE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_user_level, menu)

        val menuItem = menu.findItem(R.id.menu_user_level)
        // A true proprietaryProficiency hides the level item; otherwise its icon and title follow
        // the stored proficiencyLevel.
        if(AppController.get().preferences.proprietaryProficiency){
            menuItem.isVisible = false
        } else {
            val level = AppController.get().preferences.proficiencyLevel
            menuItem.icon = userLevelIcon(level)
            menuItem.title = userLevelTitle(level)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_user_level -> {
                // Sends an analytics event before opening PerformanceActivity with KEY_MY_LEVEL
                // set.
                AppController.get().tracker.send(HitBuilders.EventBuilder()
                            .setCategory("Engagement")
                            .setAction("ClickedSnapshot CTA")
                            .setLabel("Proficiency level -> proficiency")
                            .setValue(0)
                            .build())
                val intent = Intent(this, PerformanceActivity::class.java)
                intent.putExtra("KEY_MY_LEVEL", true)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Get user level title for the given score
     */
    private fun userLevelTitle(score: Int?): CharSequence {
        val levelId = Utility.getStringForScore(score, false)
        return resources.getString(levelId)
    }

    /**
     * Get user level icon for the given score
     */
    private fun userLevelIcon(score: Int?): Drawable {
        val levelId = Utility.getIconForScore(score)
        return ContextCompat.getDrawable(this, levelId)!!
    }

    /**
     * An empty result is treated as a failure: the pager and start button hide and the retry
     * container shows.
     */
    private fun onActiveTracksSummaryLoaded(trackSummaries: List<TrackSummary>) {
        if (trackSummaries.isEmpty()) {
            // handle error
            mViewPager.visibility = View.GONE
            mStartButton.visibility = GONE
            mErrorContainer.visibility = View.VISIBLE
            Toast.makeText(this, getString(R.string.failedTryAgain), Toast.LENGTH_SHORT).show()
        } else {
            // handle normal state
            mErrorContainer.visibility = View.GONE
            // Goes through the setter, which rebuilds the helpers and may move the current page
            // back into range before the next line indexes it.
            mTrackSummaryList = trackSummaries
            if (mTrackSummaryList!![mViewPager.currentItem].achievementTestReady)
                saveLayout.visibility = GONE
            mViewPager.adapter?.notifyDataSetChanged()
            mViewPager.visibility = View.VISIBLE
            mStartButton.visibility = View.VISIBLE

            // A link whose path has four segments with "goal" third selects the page whose id
            // equals the fourth segment; for example /x/y/goal/abc selects the summary with id
            // "abc". It returns even when nothing matches, so the "unit" extra and the sync check
            // are skipped.
            intent.data?.let { uri ->
                if (uri.pathSegments?.size == 4 && uri.pathSegments[2] == "goal") {
                    val index = mTrackSummaryList!!.indexOfFirst { it.id == uri.pathSegments[3] }
                    if (index != -1) {
                        mViewPager.setCurrentItem(index, true)
                    }
                    return
                }
            }

            // The extra is removed before starting because onResume reloads the summaries and
            // would otherwise start the same unit again. With no match, the experience sync check
            // runs instead.
            mTrackSummaryList?.firstOrNull { it.id == intent.getStringExtra("unit") }?.apply {
                intent.removeExtra("unit")
                startTrack(this)
            } ?: run {
                checkLatestLesson()
            }
        }
    }

    private fun checkLatestLesson() {

        AppController.get().latestLesson
        // Syncing starts only when online and when stored user experience exists. The spinner it
        // shows is cleared by the ExperienceJobFinished subscription in onCreate.
        if (NetworkHelper.isOnline()) {
            if (AppController.get().dataHelper.allUserExperience!!.size > 0) {
                progress.visibility = View.VISIBLE
                UserExperienceServiceNow.synchronize(this)
            }
        }
    }

    /**
     * Bus entry point that passes the event's summaries to the list handler.
     */
    @Subscribe
    fun onActiveTracksSummaryLoaded(event: TrackEvent.ActiveTracksSummaryLoadedEvent) {
        onActiveTracksSummaryLoaded(event.trackSummaries)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 33 is used by both launches from this screen. Any result other than
            // RESULT_OK shows the start button again.
            33 -> when (resultCode) {
                Activity.RESULT_OK -> {
                }
                else -> mStartButton.visibility = View.VISIBLE
            }
        }
    }

    @Subscribe
    fun onStartTrackClick(startTrackClickEvent: TrackEvent.StartTrackClickEvent) {
        // The start button is hidden while a unit is loading, so this check also ignores clicks
        // and bus events during that time.
        if (mStartButton.visibility != View.VISIBLE) {
            return
        }
        // Starts the summary of the visible page.
        startTrack(mTrackSummaryList!![mViewPager.currentItem])
    }

    private fun startTrack(curTS: TrackSummary) {
        // Without lesson access, a dialog replaces the start: compareBan picks the paywall over
        // the trial-expired dialog, and the start button stays visible.
        if (!AppController.get().canAccessLessons) {
            if (AppController.get().compareBan) {
                val newFragment = VaguePaywallDialog()
                newFragment.show(supportFragmentManager, TAG_VAGUE_PAYWALL_DIALOG)
            } else {
                val newFragment = TrialExpiredDialog.newInstance(
                        this@GuideActivity.getString(R.string.app_name),
                        resources.getString(R.string.trialEnded),
                        resources.getString(R.string.trialEndedCTA))
                newFragment.show(supportFragmentManager, TAG_TRIAL_EXPIRED_DIALOG)
            }
        } else if (!NetworkHelper.isOnline() && curTS.achievementTestReady) {
            val toast = Toast.makeText(this, R.string.unit_isnt_available_offline, Toast.LENGTH_SHORT)
            toast.show()
            return
        } else {
            // Stays hidden until onTrackLoaded or onAchievementLoaded runs, which blocks a second
            // start in the meantime.
            mStartButton.visibility = GONE

            if (!curTS.achievementTestReady) {
                val getTrackMessage = getString(R.string.stillLoading)
                showLoadingDialog(getTrackMessage)
                AppController.get().dataHelper.getTrack(curTS)
                        .subscribe({ onTrackLoaded(true, it, curTS) }, { onTrackLoaded(false, null) })
            } else {
                val getAchievementMessage = getString(R.string.stillLoadingTest)
                showLoadingDialog(getAchievementMessage)
                AppController.get().dataHelper.getAchievementTest(curTS)
                        .subscribe({ onAchievementLoaded(true, it, curTS) }, { onAchievementLoaded(false, null) })
            }
        }
    }

    /**
     * Clears latestLesson first, so it is set again only when a lesson actually launches. A null
     * list means no summaries were stored, so they are requested instead of launching.
     */
    private fun onTrackLoaded(success: Boolean, rTrack: RTrack?, trackSummary: TrackSummary? = null) {
        AppController.get().latestLesson = null
        hideLoadingDialog()
        mStartButton.visibility = View.VISIBLE
        if (mTrackSummaryList == null) {
            AppController.get().dataHelper.trackSummary.subscribe(
                    { onActiveTracksSummaryLoaded(it) },
                    { it.printStackTrace() })
            return
        }
        if (success && null != rTrack) {
            // A unit that is not test-ready and whose track has no current lesson cannot launch.
            // The track is removed through deleteNotActualTrack and nothing starts.
            if (trackSummary?.achievementTestReady == false && rTrack.currentLesson == null) {
                //create lesson error
                val toast = Toast.makeText(this, "Lesson is not created, please try again later", Toast.LENGTH_SHORT)
                toast.show()
                AppController.get().dataHelper.deleteNotActualTrack()
                return
            }
            val intent = Intent(appController(), ActivitySequenceActivity::class.java)
            intent.putExtra("goal", trackSummary!!.goalName)
            // lessonOffset is passed as one less than the stored offset, and lessonNumber as the
            // unchanged offset in text: an offset of 3 gives 2 and "3".
            intent.putExtra("lessonOffset", trackSummary.currentResource!!.lessonOffset!! - 1)
            intent.putExtra("lessonNumber", trackSummary.currentResource!!.lessonOffset!!.toString())
            intent.putExtra("id", trackSummary.id)
            intent.putExtra("lesson", rTrack.currentLesson!!.id)
            // Recorded as latestLesson only after all extras are set, just before the sequence
            // launches.
            AppController.get().latestLesson = trackSummary.goalId
            startActivityForResult(intent, 33)
        } else {
            Toast.makeText(this, getString(R.string.unit_isnt_available_offline), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same flow as onTrackLoaded but without the null-list check; the test activity receives the
     * goal name, id and goalId.
     */
    private fun onAchievementLoaded(success: Boolean, rTrack: RAchievementTest?, trackSummary: TrackSummary? = null) {
        AppController.get().latestLesson = null
        hideLoadingDialog()
        mStartButton.visibility = View.VISIBLE
        if (success && null != rTrack) {
            val intent = Intent(this, AchievementTestActivity::class.java)
            intent.putExtra("goal", trackSummary!!.goalName)
            intent.putExtra("id", trackSummary.id)
            intent.putExtra("goalId", trackSummary.goalId)
            startActivityForResult(intent, 33)
        } else {
            Toast.makeText(this, getString(R.string.unit_isnt_available_offline), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Pages read mTrackSummaryList when they are created, and the count stays 0 until a list is
     * stored.
     */
    inner class GoalFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            val args = Bundle()
            // Each page receives only the summary id, under ARG_TRACK.
            args.putString("ARG_TRACK", mTrackSummaryList!![position].id)
            return GoalFragment().apply {
                arguments = args
            }
        }

        override fun getCount(): Int {
            return mTrackSummaryList?.size ?: 0
        }

        // Every page is built again when the list changes, so the pages follow the active units.
        override fun getItemPosition(`object`: Any): Int = POSITION_NONE
    }

    companion object {
        /**
         * Fragment manager tags for the two access dialogs that startTrack shows.
         */
        private const val TAG_TRIAL_EXPIRED_DIALOG = "TAG_TRIAL_EXPIRED_DIALOG"
        private const val TAG_VAGUE_PAYWALL_DIALOG = "TAG_VAGUE_PAYWALL_DIALOG"
    }
}
