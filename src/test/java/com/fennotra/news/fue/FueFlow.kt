/*
 * Holds the steps that the first-use and needs-analysis tests share: resetting the backend, the
 * local Realm data and the providers, and driving the real LoginActivity with fixed credentials.
 * It also catches whichever screen the app starts next. signIn relies on next, which polls both
 * the activity's and the application's started-activity queues. Callers run reset first so the
 * seed user's state is clean.
 */
package com.fennotra.news.fue

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.activity.LoginActivity
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the first-use and needs-analysis tests: sign-in and following the app's screens. */
object FueFlow {
    const val EMAIL = "learner@example.com"
    const val PASSWORD = "Market-Day-42"

    fun reset() {
        Backend.stub.reset()
        // Deletes every Realm object in one transaction, so data left by an earlier test cannot
        // steer which screen sign-in opens.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.deleteAll() } }
        Host.createProviders(RuntimeEnvironment.getApplication())
    }

    /** Types the seed user's credentials on the login screen and taps sign in; returns the screen sign-in opens. */
    fun signIn(): Intent {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.atxt_user_email).text = EMAIL
        login.findViewById<TextView>(R.id.etxt_user_password).text = PASSWORD
        login.findViewById<View>(R.id.btn_sign_in).performClick()
        // The failure message carries the recorded requests, the latest toast and the screen's
        // views, so a stalled sign-in can be diagnosed.
        return next(login, 8000) ?: throw AssertionError("sign-in opened nothing: " + Backend.stub.requests() + "\n" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\n" + Host.screen(login))
    }

    /** The next screen [a] (or the app) starts within [ms]. */
    fun next(a: Activity, ms: Long = 5000): Intent? {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = null
        // the permission prompt the login screen raises is the host's, not a screen of the app
        Host.settle(ms) { intent = shadowOf(a).nextStartedActivity ?: shadowOf(app).nextStartedActivity; intent?.component?.packageName == app.packageName }
        // On timeout this holds whatever the last poll read, which may be null.
        return intent
    }

    /**
     * The activity class comes from the intent's component name, so the cast to T is unchecked and
     * a mismatch only fails when the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The shown text view whose text is [s]. */
    fun text(a: Activity, s: String): TextView =
        Host.find(a.window.decorView) { it is TextView && it.isShown && it.text.toString().trim() == s } as TextView?
            ?: throw AssertionError("no \"$s\" on\n" + Host.screen(a))

    /**
     * Matches by substring, so a path such as /fue also matches any longer path that contains it.
     */
    fun requests(path: String) = Backend.stub.requests().filter { it.path.contains(path) }
}
