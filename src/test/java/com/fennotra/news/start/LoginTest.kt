/*
 * Tests of email and password sign-in and the routing that follows it, using Steps against the
 * backend stub. After a successful /login the app asks /is_vpa_only and then /must_take_vpa. Their
 * answers, and the needs analysis and first-use flags in the stub, choose between denying access,
 * sending the user back to sign in, and opening the guide, the needs analysis or the first-use
 * screen. The stub's per-user flags are set before Steps.signIn() so the right branch is taken.
 */
package com.fennotra.news.start

import android.app.AlertDialog
import android.content.DialogInterface
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.activity.FueActivity
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.activity.PreLoginActivity
import com.fennotra.news.view.needsAnalysis.NeedsAnalysisOrientationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before fun setUp() = Steps.fresh()
    @After fun tearDown() = Steps.restoreSettings()

    /**
     * The loading dialog is found by its fragment tag; null means it was closed.
     */
    private fun loading(a: LoginActivity) = a.supportFragmentManager.findFragmentByTag("DIALOG_LOADING")

    @Test
    fun emailAndPasswordSignInFromPreLoginOpensTheUnitsGuide() {
        val pre = Steps.launch(PreLoginActivity::class.java)
        Steps.tap(pre, R.id.btn_sign_in)
        val login = Steps.open(Steps.awaitStart(LoginActivity::class.java)) as LoginActivity
        Steps.type(login, R.id.atxt_user_email, Steps.EMAIL)
        Steps.type(login, R.id.etxt_user_password, Steps.PASSWORD)
        Steps.tap(login, R.id.btn_sign_in)

        Steps.awaitStart(GuideActivity::class.java)
        assertTrue(login.isFinishing)
        assertNull(loading(login))
        // The three calls must come in this order: login first, then the two checks.
        assertEquals(listOf("/login", "/is_vpa_only", "/must_take_vpa"),
            Backend.stub.requests().map { it.path }.filter { it in setOf("/login", "/is_vpa_only", "/must_take_vpa") })
        assertTrue(Steps.app.cacheManager.userToken.startsWith("tok-"))
        assertEquals("Alex", Steps.app.preferences.firstName)
    }

    @Test
    fun signInStaysOffUntilBothFieldsAreFilled() {
        val login = Steps.launch(LoginActivity::class.java)
        // The sign-in button stays disabled until both the email and password fields hold text.
        assertFalse(login.findViewById<android.view.View>(R.id.btn_sign_in).isEnabled)
        Steps.type(login, R.id.atxt_user_email, Steps.EMAIL)
        Steps.tap(login, R.id.btn_sign_in)
        Host.settle(500)
        assertFalse(login.findViewById<android.view.View>(R.id.btn_sign_in).isEnabled)
        // Tapping the disabled button with only an email must post nothing to /login.
        assertTrue(Steps.posts("/login").isEmpty())
    }

    @Test
    fun wrongPasswordShowsTheErrorAndClosesTheLoadingDialog() {
        val login = Steps.signIn(password = "Market-Day-41")
        Host.settle(5000) { Steps.toast() != null }
        // A wrong password gives the invalid-credentials toast, closes the loading dialog and
        // leaves the token empty. The VPA checks are never asked.
        assertEquals(login.getString(R.string.invalidCreds), Steps.toast())
        assertNull(loading(login))
        assertFalse(login.isFinishing)
        assertEquals("", Steps.app.cacheManager.userToken)
        assertTrue(Steps.posts("/is_vpa_only").isEmpty())
    }

    @Test
    fun vpaOnlyUserIsDeniedAccess() {
        Backend.stub.setVpaOnly(Steps.EMAIL, true)
        val login = Steps.signIn()
        // A VPA-only user gets the Access Denied dialog; /must_take_vpa is never asked and no app
        // screen is started.
        Steps.awaitDialog("Access Denied")
        assertFalse(login.isFinishing)
        assertTrue(Steps.posts("/must_take_vpa").isEmpty())
        assertTrue(Steps.started().none { it.component?.className?.startsWith("com.fennotra") == true })
    }

    @Test
    fun mustTakeVpaUserGetsTheNoticeAndIsSentBackToSignIn() {
        Backend.stub.setMustTakeVpa(Steps.EMAIL, true)
        val login = Steps.signIn()
        // The notice's message is addressed to the user's first name, and its texts include the
        // forceVpaTitle string.
        val dialog = Steps.awaitDialog("Alex, please take") as AlertDialog
        assertTrue(Steps.texts(dialog).contains(login.getString(R.string.forceVpaTitle)))
        // Confirming the notice restarts LoginActivity and finishes this one, without opening the
        // guide.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        Steps.awaitStart(LoginActivity::class.java)
        assertTrue(login.isFinishing)
        assertTrue(Steps.started().none { it.component?.className == GuideActivity::class.java.name })
    }

    @Test
    fun signInLeadsToNeedsAnalysisOrFirstUseWhenTheyAreDue() {
        Backend.stub.setNeedsAnalysisEnabled(Steps.EMAIL, true)
        Steps.signIn()
        Steps.awaitStart(NeedsAnalysisOrientationActivity::class.java)
        // The stub's needs analysis id, 901, is cached on sign-in.
        assertEquals(901, Steps.app.cacheManager.needsAnalysisId)

        // Clears the cached id and turns needs analysis off, so the second sign-in takes the
        // first-use branch instead.
        Steps.app.cacheManager.needsAnalysisId = 0
        Backend.stub.setNeedsAnalysisEnabled(Steps.EMAIL, false)
        Backend.stub.setFirstUseDone(Steps.EMAIL, false)
        Steps.signIn()
        Steps.awaitStart(FueActivity::class.java)
        assertFalse(Steps.app.cacheManager.getfinishedNewFue())
    }
}
