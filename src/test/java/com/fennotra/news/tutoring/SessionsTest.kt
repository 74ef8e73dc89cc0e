/*
 * Covers the My sessions tab (index 1): editing an upcoming session's focus and topics, cancelling
 * it with a reason, the late-cancel warning, and the empty lists. Tests first change the seeded
 * appointment on the stub, then open tutoring through TutoringFlow. They compare the page with the
 * stub's appointment, its canceled list, the credits and the recorded cancel requests.
 */
package com.fennotra.news.tutoring

import android.content.DialogInterface
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.tutoring.TutoringFlow.EMAIL
import com.fennotra.news.tutoring.TutoringFlow.click
import com.fennotra.news.tutoring.TutoringFlow.page
import com.fennotra.news.tutoring.TutoringFlow.shown
import com.fennotra.news.tutoring.TutoringFlow.texts
import com.fennotra.news.view.activity.TutoringActivity
import com.fennotra.news.view.fragment.VoxyMessageDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** My sessions (the seed user has one upcoming session, ap-1001, in three days). */
@RunWith(RobolectricTestRunner::class)
class SessionsTest {
    @Before fun setUp() = TutoringFlow.reset()
    @After fun tearDown() = TutoringFlow.reset()

    /**
     * Settles after switching, so the new tab's fragment view exists before page() reads it.
     */
    private fun tab(a: TutoringActivity, i: Int) { TutoringFlow.pager(a).currentItem = i; Host.settle(300) }

    /** Taps cancel on the summary, picks the first reason and confirms. */
    private fun cancelWithFirstReason(a: TutoringActivity) {
        click(a, R.id.btn_tutor_appointment_summary_cancel)
        // The first radio button on the cancel page is the first reason.
        Host.find(page(a)) { it is RadioButton }!!.performClick()
        click(a, R.id.btn_tutor_appointment_cancel_cancel)
    }

    /**
     * Cancel requests sent so far, found by their path suffix.
     */
    private fun cancels() = Backend.stub.requests().filter { it.path.endsWith("appointment/cancel") }

    @Test fun summaryEditFocusAndTopics_thenCancelWithReason_refundsAndEmptiesTheList() {
        val a = TutoringFlow.open()
        tab(a, 1)
        TutoringFlow.tapRow(a, R.id.list, 1, 0)
        // A 30-minute session shows as 2 credits.
        assertTrue(texts(page(a)), texts(page(a)).contains("Session 30 minutes (2 credits)"))
        click(a, R.id.txt_tutor_appointment_summary_edit)
        (shown(a, R.id.spin_tutor_appointment_summary_edit_focus) as Spinner).setSelection(0)
        (shown(a, R.id.etxt_tutor_appointment_summary_edit_topics) as EditText).setText("Small talk")
        // Saving sends the focus and topics; the stub's copy is checked below.
        click(a, R.id.btn_tutor_appointment_summary_save)
        // Focus index 0 shows as Grammar.
        assertTrue(Host.settle(3000) { texts(page(a)).contains("Focus Grammar\nSpecific topics Small talk") })
        val ap = Backend.stub.userState(EMAIL).getAsJsonArray("appointments").map { it.asJsonObject }.single { it["_id"].asString == "ap-1001" }
        assertEquals("grammar" to "Small talk", ap["focus"].asString to ap["topics"].asString)

        cancelWithFirstReason(a)
        assertTrue(Host.settle(3000) { shown(a, R.id.txt_no_appointment_results) != null })
        // The request carries the id and the first reason's text, form-encoded.
        assertEquals("_id=ap-1001&reason=I%20have%20a%20schedule%20conflict", cancels().single().body)
        assertEquals(2, Backend.stub.userState(EMAIL).get("tutoring_credits").asInt) // 0 + 2 back (more than 24 hours ahead)
        // The cancelled session's tutor is gone from the page.
        assertFalse(texts(page(a)).contains("Maria Lopez"))
    }

    @Test fun cancelUnder24Hours_warnsFirst_noKeepsTheSession_yesCancelsWithoutRefund() {
        // Moves ap-1001 close enough in time that editing is hidden and a cancel must be
        // confirmed.
        Backend.stub.moveAppointment(EMAIL, "ap-1001", 120)
        val a = TutoringFlow.open()
        tab(a, 1)
        TutoringFlow.tapRow(a, R.id.list, 1, 0)
        assertNull("no editing within two days", shown(a, R.id.txt_tutor_appointment_summary_edit))
        cancelWithFirstReason(a)
        var warning = TutoringFlow.alert(a.supportFragmentManager, VoxyMessageDialogFragment::class.java)
        assertTrue(TutoringFlow.text(warning.window!!.decorView, a.getString(R.string.tutoringTimeWarning)) != null)
        // Nothing is sent before the warning is answered.
        assertTrue(cancels().isEmpty())
        // Negative keeps the session and goes back to the summary.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); Host.settle(300)
        assertTrue(cancels().isEmpty())
        assertTrue("back on the summary", shown(a, R.id.btn_tutor_appointment_summary_cancel) != null && shown(a, R.id.btn_tutor_appointment_cancel_cancel) == null)

        cancelWithFirstReason(a)
        warning = TutoringFlow.alert(a.supportFragmentManager, VoxyMessageDialogFragment::class.java)
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Host.settle(3000) { shown(a, R.id.txt_no_appointment_results) != null })
        // Only the confirmed cancel was sent.
        assertEquals(1, cancels().size)
        val canceled = Backend.stub.userState(EMAIL).getAsJsonArray("canceled_appointments")[0].asJsonObject
        // A cancel inside the warning window is recorded without a refund, so credits stay at 0.
        assertFalse(canceled["credits_refunded"].asBoolean)
        assertEquals(0, Backend.stub.userState(EMAIL).get("tutoring_credits").asInt)
    }

    @Test fun noSessions_sessionsAndFeedbackTabsShowTheirEmptyTexts() {
        // Empties the user's appointments on the stub.
        Backend.stub.clearAppointments(EMAIL)
        val a = TutoringFlow.open()
        tab(a, 1)
        assertTrue(Host.settle(3000) { shown(a, R.id.txt_no_appointment_results) != null })
        tab(a, 2)
        assertTrue(Host.settle(3000) { shown(a, R.id.txt_no_feedback_results) != null })
        // Schedule on the empty Feedback tab switches the pager back to the Schedule tab.
        click(a, R.id.btn_tutoring_schedule_appointment)
        assertEquals("schedule a session leads to the Schedule tab", 0, TutoringFlow.pager(a).currentItem)
    }
}
