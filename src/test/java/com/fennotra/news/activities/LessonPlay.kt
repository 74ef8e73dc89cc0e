package com.fennotra.news.activities

import android.content.Intent
import android.view.View
import com.fennotra.news.AppController
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.MusicService
import com.fennotra.news.datalayer.UserExperienceServiceNow
import com.fennotra.news.view.activity.ActivitySequenceActivity
import com.fennotra.news.view.fragment.activities.VoxyActivityFragment
import io.realm.Realm
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Test helpers: a signed-in user with a trial starts a lesson of unit 101 from the units guide. */
object LessonPlay {
    const val EMAIL = "learner@example.com"
    const val PASSWORD = "Market-Day-42"

    /** Fresh stub and Realm; every media URL the stub serves gets media info for MediaPlayer. */
    fun reset() {
        Backend.stub.reset()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.deleteAll() } }
        mediaMs = 3000
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(mediaMs, 0) }
    }

    /** How long every media source plays (the host's player finds each one this long). */
    var mediaMs = 3000

    /**
     * The [unit] at [lesson] with [done] activities recorded; the user gets a trial, signs in through
     * the login screen and taps the units guide's start button; the lesson player is started with the
     * intent the guide builds and the user taps start on the loading screen.
     */
    fun start(unit: Int, lesson: Int, done: Int): ActivitySequenceActivity {
        Backend.stub.setUnitProgress(EMAIL, unit, lesson, done)
        Backend.stub.giveTrial(EMAIL, 7)
        val app = RuntimeEnvironment.getApplication() as AppController
        bindMusicService(app)
        val guide = Host.signIn()
        val startButton = guide.findViewById<View>(com.fennotra.news.R.id.btn_start_lesson)
        assertTrue("guide loaded", Host.settle(5000) { startButton.isShown })
        startButton.performClick()
        var intent: Intent? = null
        assertTrue("lesson started", Host.settle(5000) {
            intent = shadowOf(guide).nextStartedActivity; intent?.component?.className == ActivitySequenceActivity::class.java.name })
        val player = Robolectric.buildActivity(ActivitySequenceActivity::class.java, intent).setup().get()
        var go: View? = null
        assertTrue("loading screen", Host.settle(5000) {
            go = Host.find(player.window.decorView) { it.id == com.fennotra.news.R.id.btn_lesson_loading_activity_start && it.isShown }; go != null })
        go!!.performClick()
        assertTrue("activity shown", Host.settle(5000) { current(player)?.view != null })
        return player
    }

    /** The host's part: runs the services the app started (the result upload) to their end. */
    fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != UserExperienceServiceNow::class.java.name) continue
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<android.app.Service>
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    /** The host's part: a bind to MusicService connects to a running MusicService. */
    private fun bindMusicService(app: AppController) {
        val intent = Intent(app, MusicService::class.java)
        val service = Robolectric.buildService(MusicService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
    }

    fun current(player: ActivitySequenceActivity): VoxyActivityFragment? =
        player.supportFragmentManager.findFragmentByTag("current") as VoxyActivityFragment?

    fun getter(name: String) = VoxyActivityFragment::class.java.getDeclaredMethod(name).apply { isAccessible = true }

    /** The word the activity asks now (what the user sees highlighted or hears). */
    fun asked(f: VoxyActivityFragment) = getter("getCurrentString").invoke(f) as com.fennotra.news.model.VoxyString?

    fun question(f: VoxyActivityFragment) = getter("getCurrentQuestion").invoke(f) as Int

    /** The activity/complete the stub recorded last, as "offset correct/total". */
    fun completes(): List<String> = Backend.stub.requests().filter { it.path.endsWith("activity/complete") }.map { it.toString() }

    /** What the stub holds for the unit's lesson: each recorded activity as "correct/total". */
    fun recorded(unit: Int, lesson: Int): List<String> {
        val acts = Backend.stub.userState(EMAIL).getAsJsonObject("units").getAsJsonObject("$unit").getAsJsonArray("activities")
        if (acts.size() <= lesson) return emptyList()
        return acts[lesson].asJsonArray.map { val o = it.asJsonObject; "${o["correct_answers"].asInt}/${o["total_answers"].asInt}" }
    }

    /** How many of the unit's lessons the stub holds as done. */
    fun lessonsDone(unit: Int) = Backend.stub.userState(EMAIL).getAsJsonObject("units").getAsJsonObject("$unit")["current"].asInt

    /** Runs the started services until the stub has recorded [n] activities of the unit's [lesson]. */
    fun recordedCount(unit: Int, lesson: Int, n: Int) =
        assertTrue("recorded", Host.settle(8000) { runServices(); recorded(unit, lesson).size == n })

    /** The lesson's activity results in the Realm stand-in, as "correct/total". */
    fun stored(lessonId: String): List<String> =
        AppController.get().dataHelper.getLesson(lessonId)!!.activities.map { "${it.correctAnswers}/${it.totalAnswers}" }
}
