/*
 * Tests of passwordless sign-in, using Steps against the backend stub. The user requests a link,
 * which the stub records as mailed. Opening that link starts LoginActivity, which posts the link's
 * auth token to /login and continues to the guide. Empty addresses, unknown addresses and tokens
 * that were never mailed each end in a toast, with no token cached.
 */
package com.fennotra.news.start

import android.net.Uri
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.activity.PasswordlessSignInActivity
import com.fennotra.news.view.activity.PreLoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordlessTest {

    @Before fun setUp() = Steps.fresh()
    @After fun tearDown() = Steps.restoreSettings()

    @Test
    fun signInLinkRequestedFromPreLoginIsMailedToTheUser() {
        val pre = Steps.launch(PreLoginActivity::class.java)
        Steps.tap(pre, R.id.btn_passwordless_sign_in)
        val screen = Steps.open(Steps.awaitStart(PasswordlessSignInActivity::class.java))
        Steps.type(screen, R.id.atxt_user_email, Steps.EMAIL)
        Steps.tap(screen, R.id.btn_passwordless_sign_in)
        Host.settle(5000) { Steps.toast() != null }
        assertEquals(screen.getString(R.string.passwordlessSignInSent), Steps.toast())
        assertTrue(screen.isFinishing)
        // The request is form-encoded, so the @ in the address appears as %40.
        assertEquals("email=learner%40example.com", Steps.posts("/email/send-auth-token").single().body)
        // single() fails unless exactly one link was mailed to this user.
        val link = Backend.stub.signInLinksSentTo(Steps.EMAIL).single()

        assertTrue(Steps.openLink(link) is LoginActivity)
        val guide = Steps.awaitStart(GuideActivity::class.java)
        // The token posted to /login is the auth_token query parameter of the mailed link.
        assertTrue(Steps.posts("/login").single().body.contains("auth_token=" + Uri.parse(link).getQueryParameter("auth_token")))
        assertTrue(Steps.app.cacheManager.userToken.startsWith("tok-"))
        assertTrue(Steps.open(guide) is GuideActivity)
    }

    @Test
    fun emptyOrUnknownAddressIsToldAndTheScreenStays() {
        val empty = Steps.requestSignInLink("")
        assertEquals(empty.getString(R.string.fui_missing_email_address), Steps.toast())
        // An empty address is refused on the device; no request to any /email path is made.
        assertTrue(Steps.posts("/email").isEmpty())

        val unknown = Steps.requestSignInLink("nobody@example.com")
        assertEquals(unknown.getString(R.string.emailNotFound), Steps.toast())
        assertFalse(unknown.isFinishing)
        // An unknown address keeps the screen open, and the stub mails nothing.
        assertTrue(Backend.stub.signInLinksSentTo("nobody@example.com").isEmpty())

        // Clears earlier toasts so the toast read next is the one from the link.
        Steps.clearToasts()
        Steps.openLink("learnapp://open/login?auth_token=link-never-mailed")
        Host.settle(5000) { Steps.toast() != null }
        assertEquals(unknown.getString(R.string.invalidCreds), Steps.toast())
        // A token that was never mailed gives invalid credentials and leaves the cached token
        // empty.
        assertEquals("", Steps.app.cacheManager.userToken)
    }
}
