/*
 * Drives sign-out and refused-session handling end to end on the Robolectric host. Each test signs
 * the seed user in through Steps and reaches the units guide. It then either confirms logout from
 * My account, or makes the stub forget every session and reopens the guide. Assertions read the
 * stub's recorded requests, the Realm store and the app's cacheManager, so setUp must wipe both
 * stub and store, and tearDown must put the process-wide settings back.
 */
package com.fennotra.news.start

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.datalayer.RTrackSummary
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.MyAccountActivity
import com.fennotra.news.view.activity.SplashActivity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-out from My account, and what a 401 does to a signed-in session. */
@RunWith(RobolectricTestRunner::class)
class SignOutTest {

    @Before fun setUp() = Steps.fresh()
    @After fun tearDown() = Steps.restoreSettings()

    /**
     * Counts stored track summaries in the default Realm. use closes the instance on each call, so
     * the count can be polled inside Host.settle.
     */
    private fun storedSummaries() = Realm.getDefaultInstance().use { it.where(RTrackSummary::class.java).count() }

    /** Signs in with the password and opens the units guide the sign-in leads to, its units stored. */
    private fun signedInOnGuide(): GuideActivity {
        Steps.signIn()
        val guide = Steps.open(Steps.awaitStart(GuideActivity::class.java)) as GuideActivity
        // The guide is only built once its start intent is seen. Waiting for at least one stored
        // summary makes the later zero-count check after sign-out meaningful.
        Host.settle(5000) { storedSummaries() > 0 }
        return guide
    }

    @Test
    fun signOutFromMyAccountEndsTheSessionClearsLocalDataAndRestartsAtSplash() {
        val guide = signedInOnGuide()
        assertTrue(storedSummaries() > 0)
        guide.findViewById<android.view.View>(R.id.sidenav_profile).performClick()
        val account = Steps.open(Steps.awaitStart(MyAccountActivity::class.java))
        Host.settle(300)
        // Drops the requests made while signing in and opening the account screen, so the logout
        // list below holds only what the confirmation sent.
        Backend.stub.clearRequests()

        Steps.tap(account, R.id.btn_logout)
        val confirm = Steps.latestDialog() as AlertDialog
        assertTrue(Steps.texts(confirm).contains(account.getString(R.string.logout_title)))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val splash = Steps.awaitStart(SplashActivity::class.java)
        // The splash must be started with CLEAR_TASK, so no signed-in screen stays on the back
        // stack.
        assertTrue(splash.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Exactly one logout call. It is sent as a GET although it is read through posts, which
        // filters only by path.
        assertEquals(listOf("GET /logout -> 200"), Steps.posts("/logout").map { it.toString() })
        assertEquals(0L, storedSummaries())
        assertEquals("", Steps.app.cacheManager.userToken)
        assertNull(Steps.app.cacheManager.getUserData())
    }

    @Test
    fun aRefusedSessionSignsInAgainWithTheSavedPassword() {
        signedInOnGuide()
        val oldToken = Steps.app.cacheManager.userToken
        // Every request carrying the old token is refused from here on, which is what sets off the
        // re-sign-in.
        Backend.stub.reset() // the server forgets every session

        Steps.open(Intent(Steps.app, GuideActivity::class.java))
        // every refused request signs in again: all of them are let finish
        Host.settle(5000) { Steps.posts("/login").size >= Backend.stub.requests().count { it.status == 401 } && Steps.app.cacheManager.userToken != oldToken }
        // A short extra run lets work started after the last new sign-in finish before the
        // assertions.
        Host.settle(300)
        assertTrue(Steps.posts("/tracks").any { it.status == 401 })
        assertTrue(Steps.posts("/login").first { it.status == 200 }.body.contains("password=Market-Day-42"))
        assertNotEquals(oldToken, Steps.app.cacheManager.userToken)
        assertEquals("Alex", Interactors.client.getPreferences().blockingFirst().firstName)
        // The session recovers in place: no splash start appears among everything started so far.
        assertTrue(Steps.started().none { it.component?.className == SplashActivity::class.java.name })
    }

    @Test
    fun underOktaARefusedSessionSignsOutToSplashWithANotice() {
        // With an SSO auth URL set, a refused session signs out instead of signing in again.
        // tearDown puts the URL back to null.
        Vars.OKTA_AUTH_URL = "https://sso.test.example/auth"
        // Signs in through the link flow, with a token the stub already issued to the user rather
        // than the password.
        val token = Backend.stub.userState(Steps.EMAIL).getAsJsonArray("auth_tokens")[0].asString
        Steps.openLink("learnapp://open/login?auth_token=$token")
        val guide = Steps.awaitStart(GuideActivity::class.java)
        Backend.stub.reset()

        Steps.open(guide)
        val splash = Steps.awaitStart(SplashActivity::class.java)
        assertTrue(splash.getBooleanExtra("wasBooted", false))
        assertEquals("", Steps.app.cacheManager.userToken)
        // Only creates the splash (setup = false), which is enough for the notice toast to be
        // shown.
        Steps.open(splash, setup = false)
        assertEquals("Please sign in again.", Steps.toast())
        // No password sign-in was tried, unlike in the refused-session test above.
        assertTrue(Steps.posts("/login").isEmpty())
    }
}
