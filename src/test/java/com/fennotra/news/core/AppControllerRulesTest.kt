/*
 * Checks the account rules AppController derives from the preferences the backend sends: whether
 * lessons open, the trial days left, the gaStatus string, and whether a date string counts as
 * expired. Core holds the shared steps. fresh resets providers, stub and Realm and switches the
 * default zone to UTC; restore puts the old zone back. signIn repeats what the login screen
 * stores, and reloadPreferences waits for a new preferences object after each stub change. fresh
 * must run before each test and restore after it.
 */
package com.fennotra.news.core

import com.fennotra.news.AppController
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.Registration
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone

/** Shared steps of the core tests: a clean backend and store, and sign-in as LoginActivity does it. */
internal object Core {
    /**
     * Read on every use, so it returns the current test's application.
     */
    val app get() = RuntimeEnvironment.getApplication() as AppController
    val email get() = Backend.stub.seedEmail()
    /**
     * The zone in force before fresh ran, kept for restore; while it is null, restore changes
     * nothing.
     */
    private var zone: TimeZone? = null

    /** The host's providers, a fresh backend and Realm; the device clock zone is the backend's (UTC) so day counts are exact. */
    fun fresh() {
        Host.createProviders(app)
        Backend.stub.reset()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.deleteAll() } }
        // Set to null for every test, so a value set by one test cannot carry over to the next.
        Vars.OKTA_AUTH_URL = null
        // Saved before UTC is set, so restore can undo the change.
        zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    fun restore() { zone?.let { TimeZone.setDefault(it) } }

    /** The app's login call, then what LoginActivity stores from its answer. */
    fun signIn(password: String = Backend.stub.seedPassword()): Registration {
        // The !! fails the test with a NullPointerException when login returns no body.
        val r = Interactors.client.login(email, password, "", "en", "", "", "2").execute().body()!!
        // These steps copy the screen's order: user data, then preferences, then token and user
        // id, all from the same answer; the rules below read app.preferences.
        app.cacheManager.setUserData(email, password, "", "", "")
        app.preferences = r.prefs
        app.cacheManager.setUserToken(r.token)
        app.cacheManager.setUserId(r.prefs.userId)
        return r
    }

    /** Reloads the preferences through the app's own request, as the screens do after a change. */
    fun reloadPreferences() {
        val before = app.preferences
        VoxyApiHelper.requestPreferences()
        // The check uses identity, so identical values loaded into a new object still count; the
        // wait ends only once the request has replaced the field.
        assertTrue("preferences reloaded", Host.settle { app.preferences !== before })
    }

    /** One activity's result as ActivitySequenceActivity builds it (no track: an explore lesson). */
    fun result(resourceId: String, activityOffset: Int, trackId: String? = null) = ActivityCompleteInfo().addData(
        Vars.EActivityType.VOCABQUIZ, 0, activityOffset, null, 12.0, 3, 4, emptyMap(), emptyList(),
        trackId, resourceId, 2, "", null, "medium")

    /**
     * An ISO date N days from today in UTC; day(1), for example, is tomorrow.
     */
    fun day(offset: Long): String = LocalDate.now(ZoneOffset.UTC).plusDays(offset).toString()
}

@RunWith(RobolectricTestRunner::class)
class AppControllerRulesTest {

    private val app get() = Core.app

    @Before fun setUp() = Core.fresh()
    @After fun tearDown() = Core.restore()

    @Test
    fun neverSignedInIsNotRegisteredAndLocked() {
        // With no sign-in there are no preferences, and the rules fall back to locked lessons and
        // zero days.
        assertEquals("not registered", app.gaStatus)
        assertFalse(app.canAccessLessons)
        assertEquals(0, app.daysRemaining)
    }

    @Test
    fun seededUserOutsideTrialCannotOpenLessons() {
        Core.signIn()
        assertFalse(app.isPremium)
        assertFalse(app.isActiveTrial)
        assertFalse(app.canAccessLessons)
        // The seeded user's trial is in the past, and the count is 0 rather than negative.
        assertEquals("a past trial counts no days", 0, app.daysRemaining)
        assertEquals("outside-trial", app.gaStatus)
    }

    @Test
    fun trialOpensLessonsAndCountsDaysLeftUntilItsLastDay() {
        Core.signIn()
        // The trial end is set three days ahead, and after reload daysRemaining is 3.
        Backend.stub.giveTrial(Core.email, 3)
        Core.reloadPreferences()
        assertTrue(app.isActiveTrial)
        assertFalse(app.isPremium)
        assertTrue(app.canAccessLessons)
        assertEquals("on-trial", app.gaStatus)
        assertEquals(3, app.daysRemaining)

        Backend.stub.giveTrial(Core.email, 1)
        Core.reloadPreferences()
        assertEquals("part of a day rounds up", 1, app.daysRemaining)

        // A trial that ends today is already over: 0 days and locked lessons, matching isExpired
        // for today's date.
        Backend.stub.giveTrial(Core.email, 0)
        Core.reloadPreferences()
        assertFalse("a trial ending today is already over", app.isActiveTrial)
        assertFalse(app.canAccessLessons)
        assertEquals(0, app.daysRemaining)
    }

    @Test
    fun premiumComesFromThePaidOrTheTrialPremiumDate() {
        Core.signIn()
        // Paid premium runs 30 days ahead while the seeded trial has ended.
        Backend.stub.givePremium(Core.email, 30)
        Core.reloadPreferences()
        assertTrue(app.isPremium)
        assertTrue(app.canAccessLessons)
        assertEquals("premium wins over an ended trial", "subscriber", app.gaStatus)

        // Paid premium moves to yesterday and a premium trial date is set 5 days ahead; isPremium
        // holds from that date alone, while isActiveTrial stays false.
        Backend.stub.givePremium(Core.email, -1)
        Backend.stub.givePremiumTrial(Core.email, 5)
        Core.reloadPreferences()
        assertTrue("trial premium alone is premium", app.isPremium)
        assertFalse(app.isActiveTrial)
        assertTrue(app.canAccessLessons)

        // A premium trial ending today no longer counts, and a 2-day trial brings the status back
        // to on-trial.
        Backend.stub.givePremiumTrial(Core.email, 0)
        Backend.stub.giveTrial(Core.email, 2)
        Core.reloadPreferences()
        assertFalse(app.isPremium)
        assertEquals("on-trial", app.gaStatus)
    }

    @Test
    fun onlyFutureWellFormedDatesAreUnexpired() {
        // Null, empty and unparsable strings count as expired, as do yesterday and today; only
        // tomorrow does not.
        assertTrue(AppController.isExpired(null))
        assertTrue(AppController.isExpired(""))
        assertTrue(AppController.isExpired("next week"))
        assertTrue(AppController.isExpired(Core.day(-1)))
        assertTrue(AppController.isExpired(Core.day(0)))
        assertFalse(AppController.isExpired(Core.day(1)))
    }
}
