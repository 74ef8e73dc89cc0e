/*
 * Tests of the pre-login carousel and its hidden server dialog, using Steps. The dialog opens on
 * the eighth tap of the logo. It writes the base URL and the sign-in URL into the app's cache
 * manager, and from then on every request goes to the server entered there. The second test starts
 * a second BackendStub to show that requests follow the saved address, and stops it afterwards.
 */
package com.fennotra.news.start

import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.fennotra.backend.BackendStub
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.mixin.Vars
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.activity.PasswordlessSignInActivity
import com.fennotra.news.view.activity.PreLoginActivity
import com.fennotra.news.view.fragment.VoxyURLDialog
import com.google.android.gms.analytics.GoogleAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreLoginTest {

    @Before fun setUp() = Steps.fresh()
    @After fun tearDown() = Steps.restoreSettings()

    /**
     * Returns null when no dialog with the url_dialog tag is showing.
     */
    private fun urlDialog(a: FragmentActivity) = a.supportFragmentManager.findFragmentByTag("url_dialog") as VoxyURLDialog?

    /** Taps the logo of the first carousel page [n] times. */
    private fun tapLogo(a: FragmentActivity, n: Int) {
        repeat(n) { a.findViewById<android.view.View>(R.id.logo).performClick(); Host.idle() }
    }

    /**
     * Fills both address fields and presses the given button, ok or cancel, then idles so the
     * dialog's result is applied.
     */
    private fun fillDialog(d: VoxyURLDialog, base: String, okta: String, button: Int) {
        d.requireView().findViewById<EditText>(R.id.base_url_edit).setText(base)
        d.requireView().findViewById<EditText>(R.id.okta_url_edit).setText(okta)
        d.requireView().findViewById<android.view.View>(button).performClick()
        Host.idle()
    }

    @Test
    fun carouselShowsItsPagesAndLeadsToBothSignIns() {
        val pre = Steps.launch(PreLoginActivity::class.java)
        val pager = pre.findViewById<ViewPager>(R.id.view_pager)
        // Eight carousel pages. Moving to the last one sends an analytics hit whose label is the
        // eighth title.
        assertEquals(8, pager.adapter!!.count)
        val titles = pre.resources.getStringArray(R.array.view_pager_titles)
        pager.currentItem = 7
        Host.idle()
        val swipe = GoogleAnalytics.getInstance(pre).sentHits.last { it["&ea"] == "FUE Landing Swipe" }
        assertEquals(titles[7], swipe["&el"])

        Steps.tap(pre, R.id.btn_passwordless_sign_in)
        Steps.awaitStart(PasswordlessSignInActivity::class.java)
        val again = Steps.launch(PreLoginActivity::class.java)
        Steps.tap(again, R.id.btn_sign_in)
        Steps.awaitStart(LoginActivity::class.java)
        // The sign-in button finishes the pre-login screen once it has started LoginActivity.
        assertTrue(again.isFinishing)
    }

    @Test
    fun eighthLogoTapOpensTheServerDialogAndItsAddressIsWhereTheAppSignsIn() {
        // Port 0 lets the second stub take any free port; the finally block stops it even when an
        // assertion fails.
        val other = BackendStub().apply { start(0) }
        try {
            val pre = Steps.launch(PreLoginActivity::class.java)
            tapLogo(pre, 7)
            // Seven taps are not enough; only the eighth opens the dialog.
            assertNull(urlDialog(pre))
            tapLogo(pre, 1)
            val dialog = urlDialog(pre)!!
            // The dialog opens prefilled with the current Vars.BASE_URL.
            assertEquals(Vars.BASE_URL, dialog.requireView().findViewById<EditText>(R.id.base_url_edit).text.toString())

            // The address is typed without its trailing slash and saved with one, matching
            // other.baseUrl() exactly.
            fillDialog(dialog, other.baseUrl().removeSuffix("/"), "", R.id.ok)
            assertEquals(other.baseUrl(), Steps.app.cacheManager.url)
            assertNull(urlDialog(pre))

            Steps.requestSignInLink(Steps.EMAIL)
            // The sign-in link request and the sign-in itself reach only the second server; the
            // default stub sees no /email or /login posts.
            assertEquals(1, other.signInLinksSentTo(Steps.EMAIL).size)
            assertTrue(Steps.posts("/email").isEmpty())

            Steps.signIn()
            Steps.awaitStart(GuideActivity::class.java)
            assertEquals(1, other.requests().count { it.path == "/login" && it.status == 200 })
            assertTrue(Steps.posts("/login").isEmpty())
        } finally {
            other.stop()
        }
    }

    @Test
    fun serverDialogAddsTheSchemeKeepsOktaAsTypedAndCancelSavesNothing() {
        val pre = Steps.launch(PreLoginActivity::class.java)
        tapLogo(pre, 8)
        fillDialog(urlDialog(pre)!!, "api.test.example", "sso.test.example/start", R.id.ok)
        assertEquals("https://api.test.example/", Steps.app.cacheManager.url)
        assertEquals("sso.test.example/start", Steps.app.cacheManager.oktaUrl)

        tapLogo(pre, 8)
        fillDialog(urlDialog(pre)!!, "http://elsewhere.example/", "", R.id.cancel)
        // Cancel saves nothing: the base URL and OKTA_AUTH_URL keep the values from the first
        // dialog.
        assertEquals("https://api.test.example/", Steps.app.cacheManager.url)
        assertEquals("sso.test.example/start", Vars.OKTA_AUTH_URL)
    }
}
