/*
 * Checks, under Robolectric, what the app's HTTP client adds to each request and how it handles
 * 401 replies. It calls getUnits through Interactors.client and reads what Backend.stub recorded.
 * Each test starts from Core.fresh() and ends with Core.restore() and OKTA_AUTH_URL cleared, so
 * the cached token, cookie and credentials never carry over between tests. A logout shows up only
 * as the SplashActivity intent the app starts. Signing in again shows up as recorded /login
 * requests and a new cached token, polled with Host.settle because it completes after the 401 call
 * has returned.
 */
package com.fennotra.news.core

import android.content.Intent
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars
import com.fennotra.news.view.activity.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's Retrofit client (VoxyApi's interceptors) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VoxyApiInterceptorsTest {

    private val app get() = Core.app
    private val cache get() = app.cacheManager

    @Before fun setUp() = Core.fresh()
    /**
     * OKTA_AUTH_URL is a global that one test sets; clearing it here keeps later tests on the
     * sign-in-again branch.
     */
    @After fun tearDown() { Vars.OKTA_AUTH_URL = null; Core.restore() }

    /**
     * Takes the most recent recorded request whose path starts with path; last throws if none
     * matched, which fails the test.
     */
    private fun lastRequest(path: String) = Backend.stub.requests().last { it.path.startsWith(path) }

    /** The call any screen makes for the user's units: it needs the session. */
    private fun callUnits() = Interactors.client.getUnits().execute()

    /** The splash screen that a logout starts (each of the app's logout handlers starts one). */
    private fun logoutIntent(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        .firstOrNull { it.component?.className == SplashActivity::class.java.name }

    @Test
    fun everyRequestCarriesTheAppHeadersAndSession() {
        val reg = Core.signIn()
        assertEquals(200, callUnits().code())
        val h = lastRequest("/api/v0/units").headers
        assertEquals(app.userAgent, h["user-agent"])
        assertEquals("Bearer ${reg.token}", h["authorization"])
        assertEquals(cache.cookieSession, h["cookie"])
        // The header is a comma-separated list, and containsAll lets the app send more types, in
        // any order, than these three.
        assertTrue(h["supported-activity-types"]!!.split(",").containsAll(listOf("bubblegame", "imagetagger", "timestampquiz-advanced")))
        assertEquals("application/json; charset=utf-8", h["accept"])
        assertEquals("UTF-8", h["accept-charset"])
    }

    @Test
    fun sessionCookieIsStoredFromSetCookieAndAloneKeepsTheSession() {
        Core.signIn()
        val cookie = cache.cookieSession
        assertTrue(cookie, cookie.matches(Regex("sessionid=[0-9a-f]+")))
        // With the bearer token emptied, a 200 here shows that the server accepted the session
        // cookie by itself.
        cache.setUserToken("")
        assertEquals("the cookie alone authenticates", 200, callUnits().code())
        assertEquals(cookie, lastRequest("/api/v0/units").headers["cookie"])

        Interactors.client.logout().execute()
        // After logout the cached value is exactly the server's emptied sessionid, so the client
        // overwrites the cookie rather than keeping the old one.
        assertEquals("the server's cleared cookie replaces it", "sessionid=", cache.cookieSession)
    }

    @Test
    fun unauthorizedCallSignsInAgainWithTheCachedCredentials() {
        val first = Core.signIn()
        Backend.stub.reset()  // the server forgets every session
        assertEquals(401, callUnits().code())
        // settle polls until the cache holds a non-empty token that differs from the first one,
        // meaning a fresh sign-in has finished; the first call still returns its 401 to the
        // caller.
        assertTrue("signed in again", Host.settle { cache.userToken.let { it.isNotEmpty() && it != first.token } })
        assertEquals(200, lastRequest("/login").status)
        assertEquals(200, callUnits().code())
        // A successful sign-in again must not log the user out, so no splash intent is queued.
        assertEquals(null, logoutIntent())
    }

    @Test
    fun failedSignInAgainClearsTheTokenAndLogsOut() {
        Core.signIn()
        // Replaces the cached password so that the automatic sign-in is refused.
        cache.setUserData(Core.email, "an old password", "", "", "")
        Backend.stub.reset()
        assertEquals(401, callUnits().code())
        assertTrue(Host.settle { Backend.stub.requests().any { it.path == "/login" } && cache.getUserData() == null })
        // Listing statuses rather than counting them checks both that exactly one attempt was made
        // and that the server refused it with 401.
        assertEquals("a refused sign-in is not retried", listOf(401), Backend.stub.requests().filter { it.path == "/login" }.map { it.status })
        val splash = logoutIntent()!!
        // The splash must carry wasBooted as true; the false default makes a missing extra fail.
        assertTrue(splash.getBooleanExtra("wasBooted", false))
    }

    @Test
    fun withNothingCachedOrWithOktaAnUnauthorizedCallLogsOut() {
        // No signIn has run yet, so with no cached credentials the 401 leads straight to logout.
        assertEquals(401, callUnits().code())
        assertTrue(Host.settle { logoutIntent() != null })

        Core.signIn()
        // Setting this URL sends the client down the branch that logs out instead of signing in
        // again, even though credentials are cached.
        Vars.OKTA_AUTH_URL = Backend.url + "okta"
        Backend.stub.reset()
        assertEquals(401, callUnits().code())
        assertTrue(Host.settle { logoutIntent() != null })
        assertTrue("no sign-in again under Okta", Backend.stub.requests().none { it.path == "/login" })
        // Logout also clears the cached user data.
        assertEquals(null, cache.getUserData())
    }
}
