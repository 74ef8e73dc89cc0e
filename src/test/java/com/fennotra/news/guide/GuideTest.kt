/*
 * Holds Learner, the steps every guide test shares, and GuideTest, which checks the guide screen
 * end to end against the backend stub. Learner.reset clears all state before each test. guide
 * grants storage, signs in through the real sign-in screen and waits until both unit pages exist.
 * The app never launches screens by itself here: started intents are taken from Robolectric's
 * queue and opened with open, which keeps each ActivityController in controllers so that comeBack
 * can later pause and resume that screen. GuideTest uses these steps to swap and save a unit, gate
 * a lesson on trial and paywall, and sync stored results.
 */
package com.fennotra.news.guide

import android.Manifest
import android.net.ConnectivityManager
import android.app.Activity
import android.app.AlertDialog
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.fennotra.news.datalayer.UserExperienceServiceNow
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.ActivityCompleteInfoCache
import com.fennotra.news.view.activity.ActivitySequenceActivity
import com.fennotra.news.view.activity.UpgradeActivity
import com.fennotra.news.view.fragment.VaguePaywallDialog
import com.fennotra.news.view.fragment.VoxyProgressDialog
import android.app.job.JobScheduler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fennotra.news.datalayer.CacheJobService
import com.fennotra.news.datalayer.CachedVoxyResource
import com.fennotra.news.datalayer.RTrackSummary
import com.fennotra.news.view.activity.PerformanceActivity
import com.fennotra.news.view.fragment.GoalFragment
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.fennotra.news.AppController
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared steps of the guide tests: sign-in through the sign-in screen and following started screens. */
object Learner {
    /**
     * This is the address the sign-in screen receives, and the one the backend stub keys features
     * and user state by.
     */
    const val EMAIL = "learner@example.com"

    fun reset() {
        // Controllers are cleared first so no screen left over from an earlier test can be
        // resumed; then the backend and providers are reset, and finally Realm is emptied in one
        // transaction.
        controllers.clear()
        Backend.stub.reset()
        Host.createProviders(RuntimeEnvironment.getApplication())
        // use closes the Realm instance even if the transaction throws.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.deleteAll() } }
    }

    /** Signs in on the sign-in screen and returns the screen it leads to. */
    fun signIn(): Activity {
        // setup() runs create, start and resume, so the input fields exist before they are filled.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.atxt_user_email).setText(EMAIL)
        login.findViewById<EditText>(R.id.etxt_user_password).setText("Market-Day-42")
        login.findViewById<Button>(R.id.btn_sign_in).performClick()
        // Sign-in leads on by starting a screen; next opens it, and !! fails the test if nothing
        // is started within next's wait.
        return next()!!
    }

    /** The signed-in learner's guide with its unit pages loaded (storage already allowed). */
    fun guide(): GuideActivity {
        // Both storage permissions are granted ahead of sign-in, so no permission prompt holds up
        // the guide.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The cast fails if sign-in leads anywhere but the guide.
        val guide = signIn() as GuideActivity
        // Two pages are expected because the stub serves two units, trk-101 and trk-102, as
        // GuideTest checks in Realm.
        assertTrue(Host.settle { guide.mViewPager.adapter!!.count == 2 && page(guide, 0)?.view != null })
        return guide
    }

    /**
     * Matches fragments to the i-th summary by the track id in their arguments rather than by
     * their place in the manager's list. Returns null while that page has no fragment yet; a
     * GoalFragment without arguments makes !! throw.
     */
    fun page(guide: GuideActivity, i: Int): GoalFragment? = guide.supportFragmentManager.fragments
        .filterIsInstance<GoalFragment>().firstOrNull { it.arguments!!.getString(GoalFragment.ARG_TRACK) == guide.mTrackSummaryList!![i].id }

    /**
     * Method and path of every request the stub has recorded, for example GET /prefs, ready for
     * membership checks.
     */
    fun paths() = Backend.stub.requests().map { it.method + " " + it.path }

    /** Controllers of the screens opened, by screen, so a test can pause and resume them as the host does. */
    val controllers = mutableMapOf<Activity, ActivityController<*>>()

    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val c = Class.forName(intent.component!!.className) as Class<Activity>
        // The controller is stored under its activity so comeBack can find it later; setup brings
        // the screen up to resumed.
        return Robolectric.buildActivity(c, intent).setup().also { controllers[it.get()] = it }.get()
    }

    /** The user leaves the screen and comes back to it. */
    fun comeBack(a: Activity) { controllers[a]!!.pause().resume() }

    /** The connection comes or goes, as the host reports it to the app's network callbacks. */
    fun network(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network there is nothing to report, so the call returns without telling
        // any callback.
        val n = cm.activeNetwork ?: return
        // Every callback registered with the shadow manager is told, through onAvailable or
        // onLost, as the platform would tell it.
        shadowOf(cm).networkCallbacks.forEach { if (on) it.onAvailable(n) else it.onLost(n) }
        // Lets the callbacks' follow-up work run before returning.
        Host.idle()
    }

    /** Lets the app run until it starts [cls] (other starts are passed over); that intent. */
    fun started(cls: Class<*>, ms: Long = 6000): Intent {
        var found: Intent? = null
        Host.settle(ms) {
            // Each poll drains the whole queue up to its first null; starts of other classes are
            // dropped, and if cls is started twice, the later intent is the one kept.
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .forEach { if (it.component?.className == cls.name) found = it }
            found != null
        }
        // The result of settle is ignored here, so found alone tells a timeout apart from a match.
        return found ?: throw AssertionError("${cls.simpleName} was not started")
    }

    /** The next screen the app starts, opened with the app's intent (null when none within ms). */
    fun next(ms: Long = 8000): Activity? {
        var next: Intent? = null
        // Takes one start per poll and stops at the first intent that has a component; an intent
        // taken without a component is dropped.
        Host.settle(ms) { next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next?.component != null }
        // Returns null when nothing arrives within ms, which is 8000 by default.
        return next?.let { open(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = Learner.reset()

    private fun guide() = Learner.guide()
    private fun page(guide: GuideActivity, i: Int) = Learner.page(guide, i)
    private fun paths() = Learner.paths()

    @Test
    fun guideShowsStoredUnitsSwapsSavesAndOpensLevel() {
        val guide = guide()
        // Ids are read from Realm, so the units must be stored and not only shown; they are sorted
        // so the check does not depend on query order.
        val stored = Realm.getDefaultInstance().use { r -> r.where(RTrackSummary::class.java).findAll().map { it.id } }
        assertEquals(listOf("trk-101", "trk-102"), stored.sorted())
        // The indicator holds one child per unit page.
        assertEquals(2, guide.findViewById<ViewGroup>(R.id.indicator).childCount)
        val title = page(guide, 0)!!.view!!.findViewById<TextView>(R.id.goal_resource_title)
        assertEquals("A Morning at the Market", title.text.toString())

        // swap the first unit's lesson resource
        page(guide, 0)!!.view!!.findViewById<View>(R.id.img_swap_resource).performClick()
        // title was captured before the swap, so this waits until that same view shows a different
        // resource.
        assertTrue(Host.settle { title.text.toString() != "A Morning at the Market" })
        // A shuffle request must have been made for the first unit's track.
        assertTrue(paths().any { it.startsWith("GET /track/trk-101/shuffle") })
        assertEquals("The Early Baker", title.text.toString())

        // save it for offline use: the download job is scheduled, the host runs it
        guide.findViewById<View>(R.id.save_layout).performClick()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // The save does not download at once; it schedules a job, which the test waits to find in
        // the scheduler.
        assertTrue(Host.settle { scheduler.allPendingJobs.isNotEmpty() })
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.save_progress).visibility)
        // The job carries the resource id in its extras; download is then called directly with
        // that id, as the job would call it, and it must return true.
        val resId = scheduler.allPendingJobs[0].extras.getString(CacheJobService.KEY_RESOURCE_ID)!!
        assertTrue(CacheJobService.download(app, resId))
        // The progress view hides only once the guide learns the download has finished.
        assertTrue(Host.settle { guide.findViewById<View>(R.id.save_progress).visibility == View.GONE })
        // The drawable is identified by the resource it was created from.
        assertEquals(R.drawable.saved, shadowOf(guide.findViewById<ImageView>(R.id.save_button).drawable).createdFromResId)
        assertTrue(paths().contains("GET /media/bakery.mp3"))
        // findFirst()!! fails if no cached record with that id was written.
        val saved = Realm.getDefaultInstance().use { r -> r.where(CachedVoxyResource::class.java).equalTo("id", resId).findFirst()!!.loadingState }
        assertEquals(0, saved)

        // level menu -> performance
        shadowOf(guide).clickMenuItem(R.id.menu_user_level)
        val perf = shadowOf(app).nextStartedActivity
        assertEquals(PerformanceActivity::class.java.name, perf.component!!.className)
        // The flag sent with the performance intent; PerformanceTest shows the same menu opening
        // the pager on page 2.
        assertTrue(perf.getBooleanExtra("KEY_MY_LEVEL", false))
    }

    /** The guide resumed, as when the user comes back to it; preferences and summaries reload. */
    private fun comeBack(guide: GuideActivity) {
        // Old requests are cleared so the count below sees only requests made after this return.
        Backend.stub.clearRequests()
        Learner.comeBack(guide)
        // Any mix of two requests counts, either summaries or prefs; startsWith allows the
        // summaries path to carry a query.
        assertTrue(Host.settle { paths().count { it.startsWith("GET /tracks") || it == "GET /prefs" } >= 2 })
        // A further short wait lets the reloaded data reach the screen before the test goes on.
        Host.settle(300)
    }

    @Test
    fun lessonGateShowsTrialEndedThenPaywallAndOpensLessonWithTrial() {
        val guide = guide()
        guide.mStartButton.performClick()
        Host.idle()
        // Without a trial, the start button shows the trial-ended dialog instead of loading a
        // lesson.
        val ended = guide.supportFragmentManager.findFragmentByTag("TAG_TRIAL_EXPIRED_DIALOG") as DialogFragment
        val dialog = ended.dialog as AlertDialog
        assertEquals(guide.getString(R.string.trialEnded), shadowOf(dialog).message.toString())
        // The dialog's positive button must lead to the upgrade screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(UpgradeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // No track request was made, so the gate stops before any lesson is loaded.
        assertTrue(paths().none { it.startsWith("GET /track/") })

        // an organisation that bans the compare page gets the vague paywall instead
        Backend.stub.disableFeature(Learner.EMAIL, "compare_page")
        // comeBack makes the guide reload, so it picks up the changed feature.
        comeBack(guide)
        guide.mStartButton.performClick()
        Host.idle()
        assertTrue(guide.supportFragmentManager.findFragmentByTag("TAG_VAGUE_PAYWALL_DIALOG") is VaguePaywallDialog)

        // with a trial the lesson loads (behind the loading dialog) and the player opens on it
        Backend.stub.giveTrial(Learner.EMAIL, 5)
        comeBack(guide)
        guide.mStartButton.performClick()
        // Checked right after the click and before idling, because the loading dialog is gone once
        // the lesson has been fetched.
        assertTrue(guide.supportFragmentManager.findFragmentByTag("DIALOG_LOADING") is VoxyProgressDialog)
        var lesson: Intent? = null
        assertTrue(Host.settle { lesson = shadowOf(app).nextStartedActivity; lesson != null })
        assertEquals(ActivitySequenceActivity::class.java.name, lesson!!.component!!.className)
        // The lesson extra is the first unit's current resource id, and lessonNumber is passed as
        // a string.
        assertEquals(guide.mTrackSummaryList!![0].currentResource!!.id, lesson!!.getStringExtra("lesson"))
        assertEquals("1", lesson!!.getStringExtra("lessonNumber"))
        assertTrue("GET /track/trk-101" in paths())
        // The loading dialog must be dismissed once the player has been started.
        assertTrue(Host.settle { guide.supportFragmentManager.findFragmentByTag("DIALOG_LOADING") == null })
    }

    @Test
    fun pendingResultsAreSyncedWhenTheGuideComesBack() {
        val guide = guide()
        val current = guide.mTrackSummaryList!![0]
        // a result the lesson player kept while the upload could not be made
        val result = ActivityCompleteInfo().addData(Vars.EActivityType.WORDMATCH, 1, 0, null, 20.0, 3, 4, mapOf("market" to true),
            listOf(), current.id, current.currentResource!!.id, 3, current.goalId!!, null, "easy")
        // The result is written straight into Realm as a cached entry, as if its upload had not
        // gone through.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealm(ActivityCompleteInfoCache(result)) } }

        comeBack(guide)
        // On return the guide finds the pending result and shows its progress view while the sync
        // runs.
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.progress).visibility)
        // nextStartedService takes the oldest started service, which must be the sync service.
        val sync = shadowOf(app).nextStartedService
        assertEquals(UserExperienceServiceNow::class.java.name, sync.component!!.className)
        // Robolectric does not run started services by itself, so the test builds the service from
        // that intent and calls startCommand.
        Robolectric.buildService(UserExperienceServiceNow::class.java, sync).create().startCommand(0, 1)
        assertTrue(Host.settle { guide.findViewById<View>(R.id.progress).visibility == View.GONE })
        assertTrue(paths().contains("POST /activity/complete"))
        // The cache must be empty after the upload has succeeded.
        assertEquals(0L, Realm.getDefaultInstance().use { it.where(ActivityCompleteInfoCache::class.java).count() })
        // The stub's state for the learner must hold one entry in the first activity list of unit
        // 101, matching the single result that was sent.
        val done = Backend.stub.userState(Learner.EMAIL).getAsJsonObject("units").getAsJsonObject("101").getAsJsonArray("activities")
        assertEquals(1, done[0].asJsonArray.size())
    }
}
