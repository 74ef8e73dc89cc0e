/*
 * Checks rules of the model layer that parse or format data for the server. These are
 * slug-to-activity-type lookup, goal status from its unit progresses, tutoring request fields as
 * sorted comma lists in the user's time zone, ASCII digits under a locale with other digits, and
 * the stored server address falling back to its default.
 */
package com.fennotra.news.model

import com.fennotra.news.AppController
import com.fennotra.news.mixin.CacheManager
import com.fennotra.news.mixin.Vars
import com.fennotra.news.mixin.Vars.EActivityType
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale
import java.util.TreeSet

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    @Test
    fun everyActivitySlugMapsToItsTypeAndUnknownOnesToTheVocabularyQuiz() {
        // Each type's string form must map back to the same type.
        EActivityType.values().forEach { assertEquals(it, EActivityType.getTypeForSlug(it.toString())) }
        assertEquals(EActivityType.VOCABQUIZ, EActivityType.getTypeForSlug("no-such-activity"))
    }

    @Test
    fun goalStatusComesFromItsFirstUnitProgress() {
        // The first progress is unavailable and active while the second is complete, so the
        // asserts show that only the first one counts.
        val goal = Gson().fromJson(
            """{"id":7,"unit_progresses":[{"unit_id":7,"track_id":"t7","status":"unavailable_by_sequence","active":true},
               {"unit_id":7,"status":"complete"}]}""", Goal::class.java)
        assertTrue(goal.isUnavailable)
        assertFalse(goal.isComplete)
        assertTrue(goal.isActive)
        assertEquals("t7", goal.progresses[0].trackId)
    }

    @Test
    fun tutoringRequestValuesAreCommaListsInTheUsersTimeZone() {
        // The request values are formatted in the time zone from the app's preferences.
        AppController.get().preferences = Preferences().apply { timezone = "Asia/Tokyo" }
        val model = TutorAppointmentDataModel().apply {
            // TreeSet sorts the values, so 30 and 15 come out as 15,30.
            length = TreeSet(listOf(30, 15))
            startTime = TreeSet(listOf("13:00-13:59", "09:00-09:59"))
            // 2021-03-01 20:00 UTC is already 2 March in Tokyo
            date = TreeSet(listOf("1614628800000"))
        }
        assertEquals("15,30", model.generateRequestLength())
        // The start times are strings, so they sort as text, and 09:00 comes before 13:00.
        assertEquals("09:00-09:59,13:00-13:59", model.generateRequestStartTimes())
        assertEquals("2021-03-02", model.generateRequestDates())
    }

    /** On a device whose language writes other digits, what goes to the server keeps ASCII digits. */
    @Test
    fun timesAndDatesSentToTheServerUseAsciiDigitsInAnyLocale() {
        val deviceLocale = Locale.getDefault()
        // An Arabic locale for Egypt formats numbers with non-ASCII digits by default.
        Locale.setDefault(Locale("ar", "EG"))
        try {
            val word = VoxyString().apply { setTiming(0, 2500) }
            // The regex allows only ASCII digits, spaces, colon, dot, plus and minus.
            assertTrue(word.startTime, word.startTime.matches(Regex("[0-9 :.+-]+")))
            AppController.get().preferences = Preferences().apply { timezone = "UTC" }
            // Epoch 0 read in UTC is the first of January 1970.
            assertEquals("1970-01-01", TutorAppointmentDataModel().apply { date = TreeSet(listOf("0")) }.generateRequestDates())
        } finally {
            // The device locale is restored in finally so later tests run in the usual locale.
            Locale.setDefault(deviceLocale)
        }
    }

    @Test
    fun theServerSettingIsKeptAndDefaultsToTheBuiltInAddress() {
        val cache = CacheManager.getInstance(RuntimeEnvironment.getApplication())
        cache.url = "http://127.0.0.1:9/"
        // A second getInstance sees the address set through the first.
        assertEquals("http://127.0.0.1:9/", CacheManager.getInstance(RuntimeEnvironment.getApplication()).url)
        RuntimeEnvironment.getApplication().getSharedPreferences("non_user_specific_data", 0).edit().clear().commit()
        // Once the preference file is cleared, the same instance gives the default. The getter
        // therefore reads the stored preference on each call.
        assertEquals(Vars.DEFAULT_URL, cache.url)
    }
}
