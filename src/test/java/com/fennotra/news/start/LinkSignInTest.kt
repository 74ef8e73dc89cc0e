/*
 * Drives sign-in from the login and pre-login screens against the backend stub. The screens are
 * launched through Steps, and the tests check which activity or intent they start and which /login
 * posts reach the stub. One path covers Facebook sign-in up to the SDK's own screen after the
 * accounts permission is granted or refused. The other covers browser sign-in whose redirect link
 * carries an auth token back into the app.
 */
package com.fennotra.news.start

import android.Manifest
import android.content.Intent
import android.view.View
import com.facebook.FacebookActivity
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.mixin.Vars
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.activity.PreLoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Facebook sign-in up to the SDK's screen, and sign-in by a link carrying an auth token. */
@RunWith(RobolectricTestRunner::class)
class LinkSignInTest {

    @Before fun setUp() = Steps.fresh()
    /**
     * Tests here change Vars.OKTA_AUTH_URL, so the settings are restored after each test.
     */
    @After fun tearDown() = Steps.restoreSettings()

    @Test
    fun facebookButtonOpensTheFacebookScreenOnceAccountsAreAllowed() {
        val login = Steps.launch(LoginActivity::class.java)
        // The login screen must ask only for the accounts permission. Granting it shows the social
        // sign-in buttons.
        assertEquals(listOf(Manifest.permission.GET_ACCOUNTS), Host.answerPermissions(login, true)!!.toList())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.container_social_sign_in).visibility)
        Steps.tap(login, R.id.btn_facebook)
        Steps.awaitStart(FacebookActivity::class.java)
        // Opening the Facebook screen sends no /login post to the server.
        assertTrue(Steps.posts("/login").isEmpty())
    }

    @Test
    fun refusingAccountsExplainsThatSocialSignInNeedsThem() {
        val login = Steps.launch(LoginActivity::class.java)
        // Refusing the permission must show a toast saying why social sign-in is unavailable.
        Host.answerPermissions(login, false)
        assertEquals("You can't login through the socials without account permissions", Steps.toast())
    }

    @Test
    fun browserSignInThroughOktaComesBackAsATokenLinkAndSignsIn() {
        Vars.OKTA_AUTH_URL = "https://sso.test.example/auth" // as the server dialog sets it
        val pre = Steps.launch(PreLoginActivity::class.java)
        Steps.tap(pre, R.id.btn_sign_in)
        val browser = Steps.awaitIntent("browser sign-in") { it.action == Intent.ACTION_VIEW }
        // The browser opens the auth URL with the app's login link as its next parameter.
        assertEquals("https://sso.test.example/auth?next=learnapp://open/login", browser.data.toString())
        assertTrue(pre.isFinishing)

        // The stub's first auth token for the user is used as the one the sign-in page would
        // return.
        val token = Backend.stub.userState(Steps.EMAIL).getAsJsonArray("auth_tokens")[0].asString
        val login = Steps.openLink("learnapp://open/login?auth_token=$token")
        assertTrue(login is LoginActivity)

        val guide = Steps.awaitStart(GuideActivity::class.java)
        // Exactly one /login post is sent, and it carries the token from the link.
        assertTrue(Steps.posts("/login").single().body.contains("auth_token=$token"))
        // The user token that the stub issues and the app stores starts with tok-.
        assertTrue(Steps.app.cacheManager.userToken.startsWith("tok-"))
        assertTrue(Steps.open(guide) is GuideActivity)
    }

    /** A link opened while signed out goes to the browser sign-in, whole, as the page's next address. */
    @Test
    fun linkOpenedSignedOutGoesToBrowserSignInWithAllItsParameters() {
        Vars.OKTA_AUTH_URL = "https://sso.test.example/auth"
        val link = "learnapp://open/units/goal/7?tab=2&from=mail"
        // The link is opened without a signed-in user.
        Steps.openLink(link, setup = false)
        val browser = Steps.awaitIntent("browser sign-in") { it.action == Intent.ACTION_VIEW }
        // The whole link, with its path and both query parameters, must come back as the next
        // parameter.
        assertEquals(link, browser.data!!.getQueryParameter("next"))
    }
}
