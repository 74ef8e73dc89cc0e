/*
 * Plays lessons through the lesson player. Lesson signs in, taps start on the guide, builds the
 * player from the intent it started, and drives the loading screen, question fragments, bottom
 * menu and dialogs. A result goes from the player into the app's local lesson data, then through a
 * service or deferred job to the stub backend. runServices plays the host's part by running
 * whatever was started or scheduled, and network() feeds connectivity callbacks. Tests compare
 * what the player stored, what Realm still caches, what the stub recorded and which sync
 * notification is shown.
 */
package com.fennotra.news.lesson

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.fennotra.news.AppController
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.MusicService
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.datalayer.UserExperienceService
import com.fennotra.news.datalayer.UserExperienceServiceNow
import com.fennotra.news.guide.Learner
import com.fennotra.news.model.ActivityCompleteInfoCache
import com.fennotra.news.view.activity.ActivitySequenceActivity
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.activity.UpgradeActivity
import com.fennotra.news.view.fragment.activities.ActivityHandler
import com.fennotra.news.view.fragment.activities.QuizActivityFragment
import com.fennotra.news.view.fragment.activities.WordMatchFragment
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LessonPlayerTest {

    @Before
    fun setUp() = Lesson.reset()

    /**
     * Runs even when a test fails, so a failure while offline never leaves the callbacks reporting
     * a lost network for the next test.
     */
    @After
    fun online() = Lesson.network(true)

    /** From the guide's start button the loading screen lists the lesson; each result is stored, sent, and the next activity follows. */
    @Test
    fun playsTheLessonFromTheGuideAndRecordsEachResult() {
        val player = Lesson.open()
        // Loading-screen rows are the shown texts that begin with a digit, a dot and a space.
        val rows = Lesson.texts(player).filter { Regex("^\\d\\. ").containsMatchIn(it) }
        assertEquals(listOf("1. Vocabulary quiz", "2. Word match", "3. Missing words"), rows)
        Lesson.go(player)
        assertTrue(Lesson.current(player) is QuizActivityFragment)
        val menu = player.findViewById<Toolbar>(R.id.toolbar_bottom).menu
        // For the vocabulary quiz only summary and instructions are enabled.
        assertEquals(listOf(true, false, false, true), listOf(R.id.menu_summary, R.id.menu_words_list, R.id.menu_translate, R.id.menu_instructions).map { menu.findItem(it).isEnabled })
        Lesson.answerQuiz(player)
        assertTrue(Lesson.view(player) { it is TextView && it.isShown && it.text == "100%" }.isShown)
        // Seven words all answered right are stored as "7/7". Online, only the immediate service
        // runs and no job is pending.
        assertEquals(listOf("7/7"), Lesson.stored(player))
        assertEquals(listOf(UserExperienceServiceNow::class.java.name), Lesson.runServices())
        assertTrue(Host.settle { Lesson.recorded().size == 1 })
        assertEquals("7/7", Lesson.recorded()[0])
        // completes() returns request texts, so the body's JSON is matched exactly as sent.
        assertTrue(Lesson.completes()[0].contains("\"activity_offset\":0"))
        assertNull(Lesson.notification())
        Lesson.go(player)
        assertTrue(Lesson.current(player) is WordMatchFragment)
    }

    /** Offline the result waits in Realm for the deferred job, which sends it once the host runs it online. */
    @Test
    fun offlineResultIsUploadedByTheDeferredJob() {
        val player = Lesson.open()
        Lesson.go(player)
        Lesson.network(false)
        // With wrong = 1, every wrong choice for the first word is clicked, so the quiz ends at 6
        // of 7.
        Lesson.answerQuiz(player, wrong = 1)
        assertEquals(listOf("6/7"), Lesson.stored(player))
        // The unsent result waits as one ActivityCompleteInfoCache row.
        assertEquals(1, Lesson.cached())
        Lesson.network(true)
        // Back online, the deferred job's service is what runs. Once it succeeds, the stub holds
        // the result and the cache is empty.
        assertEquals(listOf(UserExperienceService::class.java.name), Lesson.runServices())
        assertTrue(Host.settle { Lesson.recorded().size == 1 && Lesson.cached() == 0 })
        assertEquals("6/7", Lesson.recorded()[0])
    }

    /** A 409 keeps the result and shows the failed-sync notification; retry sends again, pass only closes it, delete drops the lesson. */
    @Test
    fun conflictOnUploadOffersRetryPassAndDelete() {
        val player = Lesson.open()
        Lesson.go(player)
        // The same activity was recorded from another device meanwhile.
        Backend.stub.setUnitProgress(Lesson.EMAIL, 101, 0, 1)
        Lesson.answerQuiz(player)
        Lesson.runServices()
        assertTrue(Host.settle { Lesson.notification() != null })
        assertEquals(Lesson.app.getString(R.string.synch_failed), Lesson.notification()!!.extras.getString("android.title"))
        assertEquals(listOf("retry", "pass", "delete"), Lesson.notification()!!.actions.map { it.title.toString() })
        assertEquals(1, Lesson.cached())

        // Retry starts another upload, which is the second complete request. The conflict is still
        // there, so the notification is posted again.
        Lesson.tap("retry")
        assertEquals(listOf(UserExperienceService::class.java.name), Lesson.runServices())
        assertTrue(Host.settle { Lesson.completes().size == 2 && Lesson.notification() != null })
        Lesson.tap("pass")
        assertNull(Lesson.notification())
        assertEquals(emptyList<String>(), Lesson.runServices())
        assertEquals(1, Lesson.cached())

        // Done on the results screen syncs again; this time the user deletes the pending result.
        Lesson.view(player) { it.id == R.id.nextLesson && it.isShown }.performClick()
        assertTrue(player.isFinishing)
        Lesson.runServices()
        assertTrue(Host.settle { Lesson.completes().size == 3 && Lesson.notification() != null })
        // Delete removes the cached row and the local lesson, so getLesson returns null. The stub
        // keeps its single 1/1 entry, never the result played here.
        Lesson.tap("delete")
        Lesson.runServices()
        assertTrue(Host.settle { Lesson.cached() == 0 })
        assertNull(Lesson.app.dataHelper.getLesson(player.resourceId))
        assertEquals(listOf("1/1"), Lesson.recorded())
    }

    /** The bottom menu in reading comprehension: instructions and summary dialogs, the word list with translations and audio, the translator. */
    @Test
    fun bottomMenuOpensInstructionsSummaryWordsAndTranslator() {
        Backend.stub.setUnitProgress(Lesson.EMAIL, 102, 0, 2)
        val player = Lesson.open()
        Lesson.go(player)
        Lesson.menu(player, R.id.menu_instructions)
        assertTrue(Lesson.dialogTexts(player).contains(player.getString(R.string.activity_readingcomp_description)))
        Lesson.menu(player, R.id.menu_summary)
        assertTrue(Lesson.dialogTexts(player).contains(ResourceHelper(player.resourceId).intro))

        Lesson.menu(player, R.id.menu_words_list)
        val list = Lesson.dialog(player).view!!.findViewById<ExpandableListView>(android.R.id.list)
        assertTrue(list.expandableListAdapter.groupCount > 0)
        list.expandGroup(0)
        // Rows are built with a null convertView, so each call reads the adapter's current data.
        // The child is rebuilt inside settle until its translation has text.
        val word = list.expandableListAdapter.getGroupView(0, true, null, list).findViewById<TextView>(R.id.txt_keyword).text.toString()
        var child: View? = null
        assertTrue(Host.settle {
            child = list.expandableListAdapter.getChildView(0, 0, true, null, list)
            child!!.findViewById<TextView>(R.id.txt_keywordTranslation).text.isNotEmpty()
        })
        // The translation must differ from the keyword, so a row that only repeats the word fails.
        assertTrue(child!!.findViewById<TextView>(R.id.txt_keywordTranslation).text.toString() != word)
        child!!.findViewById<View>(R.id.audioButton).performClick()
        Lesson.dialog(player).view!!.findViewById<View>(R.id.close).performClick()

        Lesson.menu(player, R.id.menu_translate)
        val translator = Lesson.dialog(player).view!!
        translator.findViewById<EditText>(R.id.inputText).setText("market")
        translator.findViewById<View>(R.id.translate).performClick()
        assertTrue(Host.settle { translator.findViewById<TextView>(R.id.translatedText).text.toString() == "mercado" })
    }

    /** Extend trial on the loading screen opens the upgrade screen for a user without premium; a premium user never sees it. */
    @Test
    fun extendTrialGoesToUpgradeUnlessPremium() {
        val player = Lesson.open()
        Lesson.view(player) { it.id == R.id.extendTrial && it.isShown }.performClick()
        assertEquals(UpgradeActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
        assertTrue(player.isFinishing)

        Backend.stub.givePremium(Lesson.EMAIL, 30)
        val premium = Lesson.open()
        // Waiting for the start button first makes sure the loading screen is built before
        // extend-trial is found absent.
        Lesson.view(premium) { it.id == R.id.btn_lesson_loading_activity_start && it.isShown }
        assertNull(Host.find(premium.window.decorView) { it.id == R.id.extendTrial && it.isShown })
    }
}

/** A signed-in user on the units guide taps start and plays through the lesson player. */
object Lesson {
    const val EMAIL = "learner@example.com"
    /**
     * Read on every access, so it always gives the application of the test now running.
     */
    val app get() = RuntimeEnvironment.getApplication() as AppController

    /** Fresh stub and Realm, media info for the stub's media, and a trial so lessons open. */
    fun reset() {
        // The trial is granted after the stub reset, so the reset cannot wipe it. Realm is emptied
        // so no result or cached row from an earlier test carries over.
        Backend.stub.reset()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.deleteAll() } }
        Host.registerMedia()
        Backend.stub.giveTrial(EMAIL, 7)
    }

    /** Signs in on the login screen as a user types it and returns the units guide it opens (its controller kept by Learner). */
    fun guide(): GuideActivity {
        Host.createProviders(app)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.atxt_user_email).setText(EMAIL)
        login.findViewById<EditText>(R.id.etxt_user_password).setText("Market-Day-42")
        login.findViewById<View>(R.id.btn_sign_in).performClick()
        return Learner.open(next(login, GuideActivity::class.java)) as GuideActivity
    }

    /** The guide's start button opens the lesson player on its loading screen (the host binds MusicService for it). */
    fun open(): ActivitySequenceActivity {
        // The service is created directly and its binder is registered with the application
        // shadow. The player's bindService for that component then receives this instance's
        // binder.
        val music = Robolectric.buildService(MusicService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), music.onBind(Intent()))
        // Every call signs in again and builds a new guide, so two calls in one test give
        // independent players.
        val guide = guide()
        val button = guide.findViewById<View>(R.id.btn_start_lesson)
        assertTrue("start button", Host.settle { button.isShown })
        button.performClick()
        val player = Robolectric.buildActivity(ActivitySequenceActivity::class.java,
                next(guide, ActivitySequenceActivity::class.java)).setup().get()
        view(player) { it.id == R.id.btn_lesson_loading_activity_start && it.isShown }
        return player
    }

    /** Taps start on the loading screen's current row. */
    fun go(player: ActivitySequenceActivity) {
        // The fragment before the tap is kept, so the wait accepts only a different fragment that
        // has a view.
        val before = current(player)
        view(player) { it.id == R.id.btn_lesson_loading_activity_start && it.isShown }.performClick()
        assertTrue("activity shown", Host.settle { current(player).let { it != null && it !== before && it.view != null } })
    }

    fun current(a: FragmentActivity) = a.supportFragmentManager.findFragmentByTag("current")

    /** Answers each word of the vocabulary quiz with its meaning (the first [wrong] ones wrongly, until the strikes run out). */
    fun answerQuiz(a: FragmentActivity, wrong: Int = 0) {
        val quiz = current(a)!!
        val strings = (a as ActivityHandler).allStrings
        var asked = 0
        var shown = ""
        // Each pass waits up to 3000 ms until the quiz is being removed or shows a word other than
        // the last one answered. If neither happens, settle returns false and the loop ends.
        while (Host.settle(3000) { quiz.isRemoving || quiz.view?.findViewById<TextView>(R.id.quiz_word)?.text?.toString().let { it != null && it != shown } }) {
            // After the last word the quiz leaves. The method then returns without its final
            // check.
            if (quiz.isRemoving || current(a) !== quiz) return
            shown = quiz.view!!.findViewById<TextView>(R.id.quiz_word).text.toString()
            // The right choice is the definition of the string whose text matches the shown word.
            // first throws if no string matches.
            val meaning = strings.first { it.text == shown }.definition
            val answers = quiz.view!!.findViewById<ViewGroup>(R.id.quiz_answers)
            val buttons = (0 until answers.childCount).map { answers.getChildAt(it) as Button }
            // asked is raised after the comparison, so with wrong = 1 only the first word (asked
            // 0) gets every wrong button. Each later word gets its meaning.
            if (asked++ < wrong) buttons.filter { it.text != meaning }.forEach { it.performClick() }
            else buttons.first { it.text == meaning }.performClick()
        }
        assertTrue("quiz finished", Host.settle { current(a) !== quiz })
    }

    fun menu(player: ActivitySequenceActivity, id: Int) {
        // Performs the item directly with flags 0 rather than tapping the toolbar, then settles
        // for 300 ms so its dialog can appear.
        player.findViewById<Toolbar>(R.id.toolbar_bottom).menu.performIdentifierAction(id, 0)
        Host.settle(300)
    }

    /**
     * The newest DialogFragment is last in the fragment list. The assertion fails if it is no
     * longer added.
     */
    fun dialog(a: FragmentActivity): DialogFragment =
            a.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last().also { assertTrue(it.isAdded) }

    fun dialogTexts(a: FragmentActivity): List<String> {
        val d = dialog(a)
        val out = texts(d.view!!)
        // Dismissed after reading, so the next dialog() call finds the following menu's dialog and
        // not this one.
        d.dismiss()
        Host.settle(200)
        return out
    }

    fun texts(a: Activity) = texts(a.window.decorView)
    /**
     * Buttons are TextViews too, so their labels are included. Hidden and blank texts are left
     * out.
     */
    fun texts(v: View): List<String> =
            Host.all(v) { it is TextView && it.isShown && it.text.isNotBlank() }.map { (it as TextView).text.toString() }

    fun view(a: Activity, test: (View) -> Boolean): View {
        var found: View? = null
        assertTrue("view on ${a.javaClass.simpleName}", Host.settle { found = Host.find(a.window.decorView, test); found != null })
        return found!!
    }

    /** The next screen [a] (or the app) starts, once it is of class [cls]. */
    fun next(a: Activity, cls: Class<*>): Intent {
        var i: Intent? = null
        assertTrue("${cls.simpleName} after ${a.javaClass.simpleName}", Host.settle {
            // nextStartedActivity takes the intent off its queue, so intents of other classes seen
            // while waiting are dropped. The activity's queue is tried before the application's.
            i = shadowOf(a).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            i?.component?.className == cls.name
        })
        return i!!
    }

    /** The host's part: runs each service the app started and each job it scheduled; returns their classes. */
    @Suppress("UNCHECKED_CAST")
    fun runServices(): List<String> {
        val ran = mutableListOf<String>()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            // Each started service is built with its own intent and gets start ids 1, 2, 3 in run
            // order.
            Robolectric.buildService(Class.forName(i.component!!.className) as Class<Service>, i).create().startCommand(0, ran.size + 1)
            ran.add(i.component!!.className)
        }
        val jobs = app.getSystemService(JobScheduler::class.java)
        // Services started by these jobs are not run in this call, since started services were
        // handled first. A later call runs them.
        for (job in jobs.allPendingJobs) {
            // Cancelled before it runs, so a later call never runs the same job twice.
            jobs.cancel(job.id)
            val s = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
            // Only the job's id and extras are carried into JobParameters; every other argument is
            // null, zero or false.
            s.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
            ran.add(job.service.className)
        }
        return ran
    }

    /** The device goes offline or online, as the connectivity callbacks report it. */
    fun network(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm.allNetworks.firstOrNull() ?: return
        // Only the registered callbacks hear the change. The manager's own list of networks is
        // left as it was.
        shadowOf(cm).networkCallbacks.forEach { if (on) it.onAvailable(net) else it.onLost(net) }
    }

    /**
     * Looks the notification up by its fixed id 11; null means none is shown.
     */
    fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(11)

    /** The user taps an action of the sync notification. */
    fun tap(action: String) {
        // Sends the PendingIntent of the first action with that title. first throws if there is
        // none.
        notification()!!.actions.first { it.title == action }.actionIntent.send()
        Host.settle(300)
    }

    /**
     * Counts results still waiting for upload. The tests see this drop to zero after a successful
     * upload or a delete.
     */
    fun cached() = Realm.getDefaultInstance().use { it.where(ActivityCompleteInfoCache::class.java).findAll().size }

    /** The lesson's activity results in the Realm stand-in, as "correct/total". */
    fun stored(player: ActivitySequenceActivity) =
            app.dataHelper.getLesson(player.resourceId)!!.activities.map { "${it.correctAnswers}/${it.totalAnswers}" }

    /** What the backend recorded for unit 101's current lesson, as "correct/total". */
    fun recorded(): List<String> {
        val p = Backend.stub.userState(EMAIL).getAsJsonObject("units").getAsJsonObject("101")
        val acts = p.getAsJsonArray("activities")
        // "current" indexes the activities array, whose entries are themselves arrays of result
        // objects. With current 0 the first entry is read, and an empty array gives an empty list.
        return if (acts.size() == 0) emptyList() else acts[p["current"].asInt].asJsonArray.map {
            "${it.asJsonObject["correct_answers"].asInt}/${it.asJsonObject["total_answers"].asInt}" }
    }

    /**
     * Requests are turned into text so tests can search them with contains.
     */
    fun completes() = Backend.stub.requests().filter { it.path.endsWith("activity/complete") }.map { it.toString() }
}
