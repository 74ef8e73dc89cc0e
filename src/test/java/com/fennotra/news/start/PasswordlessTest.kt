package com.fennotra.news.start

import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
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

    private fun request(email: String): PasswordlessSignInActivity {
        val screen = Steps.launch(PasswordlessSignInActivity::class.java)
        Steps.type(screen, R.id.atxt_user_email, email)
        Steps.clearToasts()
        Steps.tap(screen, R.id.btn_passwordless_sign_in)
        Host.settle(5000) { Steps.toast() != null }
        return screen
    }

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
        assertEquals("email=learner%40example.com", Steps.posts("/email/send-auth-token").single().body)
        assertEquals(1, Backend.stub.signInTokensSentTo(Steps.EMAIL).size)
    }

    @Test
    fun emptyOrUnknownAddressIsToldAndTheScreenStays() {
        val empty = request("")
        assertEquals(empty.getString(R.string.fui_missing_email_address), Steps.toast())
        assertTrue(Steps.posts("/email").isEmpty())

        val unknown = request("nobody@example.com")
        assertEquals(unknown.getString(R.string.emailNotFound), Steps.toast())
        assertFalse(unknown.isFinishing)
        assertTrue(Backend.stub.signInTokensSentTo("nobody@example.com").isEmpty())
    }
}
