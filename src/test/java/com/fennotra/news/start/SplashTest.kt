/*
 * Holds the shared Steps helpers plus the tests for what the splash screen does on start. Steps
 * wraps Robolectric: it resets the stub, the Realm store and the process-wide settings, launches
 * activities from intents, and drains the application shadow's queue of started activities. A test
 * typically acts on one screen, awaits the next start by class and opens it from that intent. The
 * SplashTest cases cover the storage permission prompt, first-use and needs-analysis routing of a
 * signed-in user, and a refused progress lookup that sends the user back to sign-in.
 */
package com.fennotra.news.start

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.fennotra.news.AppController
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApi
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars
import com.fennotra.news.view.activity.FueActivity
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.activity.PasswordlessSignInActivity
import com.fennotra.news.view.activity.PreLoginActivity
import com.fennotra.news.view.activity.SplashActivity
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisOrientationActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Steps shared by the start and sign-in tests: what the user does and what the host does. */
object Steps {
    /**
     * The seed user the stub accepts. signIn, the SignOutTest cases and startAppAllowed callers
     * rely on these defaults.
     */
    const val EMAIL = "learner@example.com"
    const val PASSWORD = "Market-Day-42"

    /**
     * Read on every use, so it always gives the current test's application.
     */
    val app: AppController get() = RuntimeEnvironment.getApplication() as AppController

    /** A fresh stub, an empty store, the host's providers, and the settings back on the stub. */
    fun fresh() {
        // The stub and store are emptied first, then the providers are created, and the settings
        // are pointed back at the stub last.
        Backend.stub.reset()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.deleteAll() } }
        Host.createProviders(app)
        restoreSettings()
    }

    /** Vars and the client are process-wide: put them back on the stub for the next test. */
    fun restoreSettings() {
        // null selects the password sign-in branch; only the SSO test sets it.
        Vars.OKTA_AUTH_URL = null
        Vars.BASE_URL = Backend.url
        // Interactors.client and app.client are set to the same instance, so both callers talk to
        // the stub.
        Interactors.client = VoxyApi.getVoxyApi()
        app.client = Interactors.client
    }

    /**
     * setup() runs the full create, start and resume sequence. The default intent simply names
     * cls.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The activity an intent names (or the manifest resolves it to), launched with that intent. */
    fun open(intent: Intent, setup: Boolean = true): Activity {
        // An explicit component wins. Otherwise the package manager resolves the intent, and !!
        // throws if nothing in the manifest matches.
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent)
        // create() runs only onCreate, for tests that must look at a screen before it goes any
        // further.
        return (if (setup) c.setup() else c.create()).get()
    }

    /** A link opened as the user taps it (the manifest picks the screen). */
    fun openLink(link: String, setup: Boolean = true): Activity =
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName), setup)

    /** The user asks for a sign-in link by email on the passwordless screen; returns that screen once a toast answers. */
    fun requestSignInLink(email: String): PasswordlessSignInActivity {
        val screen = launch(PasswordlessSignInActivity::class.java)
        type(screen, R.id.atxt_user_email, email)
        // Clearing the shown toasts makes toast() null again, so the wait below ends only on the
        // toast this tap causes.
        clearToasts()
        tap(screen, R.id.btn_passwordless_sign_in)
        Host.settle(5000) { toast() != null }
        return screen
    }

    /** Lets the app run until it starts [cls]; returns that intent (other starts are passed over). */
    fun awaitStart(cls: Class<*>, ms: Long = 6000): Intent = awaitIntent("${cls.simpleName} started", ms) { it.component?.className == cls.name }

    /**
     * Each settle pass takes intents off the queue in start order. Ones that don't match are
     * dropped for good, and those after the match stay queued. Example: with PreLogin then Guide
     * queued, awaiting Guide consumes both and returns Guide, while awaiting PreLogin leaves Guide
     * for a later call. Throws an AssertionError naming what if nothing matches within ms.
     */
    fun awaitIntent(what: String, ms: Long = 6000, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        Host.settle(ms) {
            var next = shadowOf(app).nextStartedActivity
            while (next != null && found == null) {
                if (match(next)) found = next else next = shadowOf(app).nextStartedActivity
            }
            found != null
        }
        return found ?: throw AssertionError("no $what")
    }

    /** Everything started until now, drained. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /**
     * Sets the text directly, with no key events.
     */
    fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    fun tap(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        // Runs the work the click posted before the caller checks the screen.
        Host.idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun clearToasts() = shadowOf(app).shownToasts.clear()

    /** The texts a dialog shows, one string. */
    fun texts(d: Dialog): String {
        // Walks the dialog's decor view depth first and keeps every TextView, buttons included,
        // even hidden ones, one per line.
        val out = StringBuilder()
        fun walk(v: View) {
            if (v is TextView) out.append(v.text).append('\n')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(d.window!!.decorView)
        return out.toString()
    }

    /**
     * Looks only at the most recently created dialog and gives null once it is dismissed; an older
     * dialog that is still showing is not seen.
     */
    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Lets the app run until a shown dialog says [text]. */
    fun awaitDialog(text: String): Dialog {
        Host.settle(5000) { latestDialog()?.let { texts(it).contains(text) } == true }
        // Checks again after the wait, so a dialog with other text fails with a clear message.
        return latestDialog()?.takeIf { texts(it).contains(text) } ?: throw AssertionError("no dialog saying $text")
    }

    /**
     * Prefix match on the path with any method: "/login" also catches longer paths that start with
     * it.
     */
    fun posts(path: String) = Backend.stub.requests().filter { it.path.startsWith(path) }

    /** The user signs in with email and password on the sign-in screen; returns that screen. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD): LoginActivity {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.atxt_user_email, email)
        type(login, R.id.etxt_user_password, password)
        // Does not wait for the answer; callers await the next start themselves.
        tap(login, R.id.btn_sign_in)
        return login
    }

    /** The launcher's intent started, storage already allowed (asked on an earlier start). */
    fun startAppAllowed(): SplashActivity {
        // Both permissions are granted up front, so the splash has nothing to ask and goes
        // straight on.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return launch(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }
}

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Before fun setUp() = Steps.fresh()
    @After fun tearDown() = Steps.restoreSettings()

    @Test
    fun signedOutStartAsksForStorageThenOpensPreLogin() {
        val app = Steps.app
        val splash = Steps.launch(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // answerPermissions returns what the screen asked for, and true grants all of it. The two
        // permissions are expected in this order.
        val asked = Host.answerPermissions(splash, true)!!.toList()
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked)
        // awaitStart throws if the pre-login screen never starts, so this line is the assertion.
        Steps.awaitStart(PreLoginActivity::class.java)
    }

    @Test
    fun deniedStorageKeepsTheUserOnSplash() {
        val splash = Steps.launch(SplashActivity::class.java)
        Host.answerPermissions(splash, false)
        Host.settle(2500)
        assertEquals("You can't continue without read and write storage permissions", Steps.toast())
        // started() drains everything, so this checks for a pre-login start anywhere in the run.
        assertTrue(Steps.started().none { it.component?.className == PreLoginActivity::class.java.name })
    }

    @Test
    fun signedInStartGoesToFirstUseUntilItIsFinishedThenToTheGuide() {
        // The stub reports first use as not done, so sign-in routes to the first-use screen.
        Backend.stub.setFirstUseDone(Steps.EMAIL, false)
        Steps.signIn()
        Steps.awaitStart(FueActivity::class.java)

        val splash = Steps.startAppAllowed()
        // No permission request is made on a start where storage is already granted.
        assertNull(shadowOf(splash).lastRequestedPermission)
        // Still first use, because nothing has marked it finished yet.
        Steps.awaitStart(FueActivity::class.java)

        // Marking first use finished locally is enough for the next start to go to the guide.
        Steps.app.cacheManager.setFinishedFue()
        Steps.startAppAllowed()
        Steps.awaitStart(GuideActivity::class.java)
        // Only starts made after the guide's remain in the queue at this point.
        assertTrue(Steps.started().none { it.component?.className == PreLoginActivity::class.java.name })
    }

    @Test
    fun signedInStartWithNeedsAnalysisPendingAsksTheServerWhereTheUserIs() {
        Backend.stub.setNeedsAnalysisEnabled(Steps.EMAIL, true)
        Steps.signIn()
        Steps.awaitStart(NeedsAnalysisOrientationActivity::class.java)
        // Forgets the sign-in's requests, so only the start's API calls are compared.
        Backend.stub.clearRequests()

        Steps.startAppAllowed()
        Steps.awaitStart(NeedsAnalysisOrientationActivity::class.java)
        // Exactly one API call. The id in its path is the cached needsAnalysisId, which the next
        // test changes.
        assertEquals(listOf("GET /api/v0/needs-analysis-progresses/901 -> 200"), Steps.posts("/api/").map { it.toString() })
    }

    @Test
    fun needsAnalysisProgressRefusedSendsTheUserToSignIn() {
        Backend.stub.setNeedsAnalysisEnabled(Steps.EMAIL, true)
        Steps.signIn()
        Steps.awaitStart(NeedsAnalysisOrientationActivity::class.java)
        Steps.app.cacheManager.needsAnalysisId = 77 // not this user's progress: the server refuses it

        Steps.startAppAllowed()
        // The refused lookup ends at the pre-login screen rather than the orientation screen.
        Steps.awaitStart(PreLoginActivity::class.java)
    }
}
