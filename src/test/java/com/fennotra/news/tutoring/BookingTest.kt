/*
 * Books tutoring sessions through TutoringActivity's Schedule tab against the stub. Each test sets
 * the user's premium and credit state on the stub and opens tutoring through TutoringFlow. It then
 * walks the filter, tutor list, bio and booking steps with TutoringFlow.click, which only finds
 * views shown on the current tab. Finally it checks both the screen and the stub's recorded
 * requests and user state. The cases cover a full booking, no subscription, too few credits, no
 * connected Google account and a filter that matches nobody.
 */
package com.fennotra.news.tutoring

import android.content.DialogInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.tutoring.TutoringFlow.EMAIL
import com.fennotra.news.tutoring.TutoringFlow.click
import com.fennotra.news.tutoring.TutoringFlow.dialog
import com.fennotra.news.tutoring.TutoringFlow.page
import com.fennotra.news.tutoring.TutoringFlow.shown
import com.fennotra.news.tutoring.TutoringFlow.texts
import com.fennotra.news.view.activity.TutoringActivity
import com.fennotra.news.view.activity.UpgradeActivity
import com.fennotra.news.view.fragment.VoxyMessageDialogFragment
import com.fennotra.news.view.fragment.tutoring.GoogleConnect
import com.fennotra.news.view.fragment.tutoring.TutorBioDetailDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Booking a session from the Schedule tab. */
@RunWith(RobolectricTestRunner::class)
class BookingTest {
    /**
     * Reset runs after each test too, so this test's activities are destroyed before the next
     * test's app exists.
     */
    @Before fun setUp() = TutoringFlow.reset()
    @After fun tearDown() = TutoringFlow.reset()

    /** Filters, finds a tutor and opens the tutor's bio. */
    private fun tutorBio(premium: Boolean = true, credits: Int = 4): TutoringActivity {
        if (premium) Backend.stub.givePremium(EMAIL, 30)
        Backend.stub.setTutoringCredits(EMAIL, credits)
        val a = TutoringFlow.open()
        click(a, R.id.btn_tutoring_submit)
        TutoringFlow.tapRow(a, R.id.list, 3, 0)
        return a
    }

    @Test fun filterTutorBioAndSteps_bookTheSession_backendTakesCredits() {
        Backend.stub.givePremium(EMAIL, 30)
        Backend.stub.setTutoringCredits(EMAIL, 4)
        val a = TutoringFlow.open()
        // Filter: 30 minutes, tomorrow, and the 12:00-13:59 start slot.
        click(a, R.id.btn_tutoring_select_appointment_length)
        click(a, R.id.btn_tutoring_length_30)
        click(a, R.id.btn_tutoring_length_submit)
        click(a, R.id.btn_tutoring_select_appointment_date)
        (shown(a, R.id.container_dates) as LinearLayout).getChildAt(1).performClick() // tomorrow
        click(a, R.id.btn_tutoring_date_submit)
        click(a, R.id.btn_tutoring_select_appointment_start_time)
        // Start slots are matched by their view tag, not their label.
        Host.find(page(a)) { it.tag == "12:00-13:59" }!!.performClick()
        click(a, R.id.btn_tutoring_start_time_submit)
        // The whole page text is the failure message, so a failed check shows what was on screen.
        assertTrue(texts(page(a)), texts(page(a)).contains("12:00-13:59"))
        click(a, R.id.btn_tutoring_submit)
        // only Maria is free tomorrow between 12:00 and 14:00 (13:00 and 13:30)
        TutoringFlow.tapRow(a, R.id.list, 1, 0)
        // The bio row shows name, languages, specialty and session count, one per line.
        assertTrue(texts(page(a)).contains("Maria Lopez\n• English, Spanish\n• Conversation and travel English\n2 sessions"))
        click(a, R.id.tutor_bio_details)
        val bio = dialog(a.supportFragmentManager, TutorBioDetailDialogFragment::class.java)!!
        assertTrue(texts(bio.requireView()).contains("Education: BA in Linguistics"))
        // Dismissing and settling closes the bio before the schedule button is looked up on the
        // page.
        bio.dismiss(); Host.settle(200)

        click(a, R.id.btn_tutoring_schedule_appointment)
        click(a, R.id.btn_tutoring_length_submit) // the filter's 30 minutes
        // After the filter, only the days the chosen tutor is free are offered.
        assertEquals(1, (shown(a, R.id.container_dates) as LinearLayout).childCount) // the tutor's one free day
        (shown(a, R.id.container_dates) as LinearLayout).getChildAt(0).performClick()
        click(a, R.id.btn_tutoring_date_submit)
        // In this step, times are matched by their shown text.
        TutoringFlow.text(page(a), "01:00PM")!!.performClick()
        click(a, R.id.btn_tutoring_start_time_submit)
        Host.find(page(a)) { it.tag == "conversation" }!!.performClick()
        click(a, R.id.btn_tutoring_focus_submit)
        (shown(a, R.id.etxt_tutoring_topic) as EditText).setText("Job interview")
        click(a, R.id.btn_tutoring_topic_submit)
        val summary = texts(page(a))
        // The summary shows the chosen focus and topic before booking.
        assertTrue(summary, summary.contains("Focus Conversation\nSpecific topics Job interview"))

        click(a, R.id.txt_tutoring_confirmation_policy)
        // The policy link loads the terms-of-use string as the web view's URL, and back returns to
        // the summary.
        assertEquals(a.getString(R.string.terms_of_use), shadowOf(shown(a, R.id.web_view_fragment_web) as WebView).lastLoadedUrl)
        a.onBackPressed(); Host.settle(200)
        click(a, R.id.btn_tutoring_book_appointment)

        // After booking, the pager moves to the My sessions tab (index 1), which lists the new
        // session's time.
        assertTrue("my sessions", Host.settle(3000) { TutoringFlow.pager(a).currentItem == 1 && texts(page(a)).contains("@ 1:00PM") })
        val booked = Backend.stub.requests().single { it.path.endsWith("appointment/schedule") }
        assertEquals(200, booked.status)
        // The body is form-encoded: tutor id and 30-minute duration first, then the datetime (not
        // checked), the focus, and the topic with its space as %20.
        assertTrue(booked.body, booked.body.contains("tutor_id=t-maria&duration=30&datetime=") && booked.body.endsWith("&focus=conversation&topics=Job%20interview"))
        // A 30-minute session costs 2 credits, so 4 - 2 = 2 are left on the stub.
        assertEquals(2, Backend.stub.userState(EMAIL).get("tutoring_credits").asInt)
    }

    @Test fun withoutPremiumOrTrial_scheduleShowsSubscribeDialog_whichLeadsToUpgrade() {
        val a = tutorBio(premium = false, credits = 0)
        // Without premium, the credit check button carries the subscribe label.
        assertEquals(a.getString(R.string.subscribeToday), (shown(a, R.id.btn_tutoring_credit_check) as android.widget.Button).text.toString())
        click(a, R.id.btn_tutoring_schedule_appointment)
        val subscribe = TutoringFlow.alert(a.supportFragmentManager, VoxyMessageDialogFragment::class.java)
        // Scheduling is blocked with the must-subscribe message.
        assertNotNull(TutoringFlow.text(subscribe.window!!.decorView, a.getString(R.string.mustSubscribeForTutoring)))
        assertNull("no length step", shown(a, R.id.btn_tutoring_length_submit))
        subscribe.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Host.settle(200)
        // The positive button starts UpgradeActivity; shadowOf(a) reads the tutoring activity's
        // own started queue.
        assertEquals(UpgradeActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(Backend.stub.requests().none { it.path.endsWith("appointment/schedule") })
    }

    @Test fun oneCredit_onlyTheFifteenMinuteLengthCanBePicked() {
        val a = tutorBio(credits = 1)
        click(a, R.id.btn_tutoring_schedule_appointment)
        val next = shown(a, R.id.btn_tutoring_length_submit)!!
        // Next stays disabled until a length the credits cover is picked.
        assertFalse(next.isEnabled)
        for (id in intArrayOf(R.id.btn_tutoring_length_30, R.id.btn_tutoring_length_45, R.id.btn_tutoring_length_60)) click(a, id)
        assertFalse("longer lengths need more credits", next.isEnabled)
        click(a, R.id.btn_tutoring_length_15)
        // With 1 credit, only 15 minutes enables it.
        assertTrue(next.isEnabled)
    }

    /**
     * The prompt's sign-in button (shown once the accounts permission is granted) starts Play
     * services' sign-in, which needs a connected Google API client: the host has no Play services,
     * so this goes as far as the prompt with its button.
     */
    @Test fun userWithoutGoogleAccount_scheduleAsksToConnectFirst() {
        // Marks the user on the stub as having no connected account, so scheduling asks to connect
        // first.
        Backend.stub.setBluejeansUser(EMAIL, false)
        val a = tutorBio()
        click(a, R.id.btn_tutoring_schedule_appointment)
        val connect = dialog(a.supportFragmentManager, GoogleConnect::class.java) ?: throw AssertionError("no Google prompt")
        assertNull("no length step yet", shown(a, R.id.btn_tutoring_length_submit))
        val button = connect.requireView().findViewById<android.view.View>(R.id.button)
        // The sign-in button stays hidden until the accounts permission is granted.
        assertFalse(button.isShown)
        // GET_ACCOUNTS is the only permission asked for, and granting it shows the button.
        assertEquals(listOf("android.permission.GET_ACCOUNTS"), Host.answerPermissions(a, true)?.toList())
        assertTrue("sign-in button after the grant", button.isShown)
    }

    @Test fun filterNoTutorIsFree_showsNoResults() {
        Backend.stub.givePremium(EMAIL, 30)
        val a = TutoringFlow.open()
        click(a, R.id.btn_tutoring_select_appointment_start_time)
        // A late slot in which the stub has no tutor free.
        Host.find(page(a)) { it.tag == "22:00-23:59" }!!.performClick()
        click(a, R.id.btn_tutoring_start_time_submit)
        click(a, R.id.btn_tutoring_submit)
        // Waits up to 3 s for the no-results text.
        assertTrue(Host.settle(3000) { shown(a, R.id.txt_no_tutoring_results) != null })
    }
}
