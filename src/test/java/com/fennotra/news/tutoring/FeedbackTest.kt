/*
 * Reads tutor feedback on the Feedback tab (index 2) and sends the learner's rating back. After
 * each step it checks the stub's stored appointment.
 */
package com.fennotra.news.tutoring

import android.widget.EditText
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.tutoring.TutoringFlow.EMAIL
import com.fennotra.news.tutoring.TutoringFlow.click
import com.fennotra.news.tutoring.TutoringFlow.dialog
import com.fennotra.news.tutoring.TutoringFlow.page
import com.fennotra.news.tutoring.TutoringFlow.shown
import com.fennotra.news.tutoring.TutoringFlow.texts
import com.fennotra.news.view.fragment.tutoring.FeedbackQualDetail
import com.fennotra.news.view.fragment.tutoring.FeedbackQuantDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Tutor feedback on past sessions (ap-0998 with James is unread, ap-0990 is read and rated). */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @Before fun setUp() = TutoringFlow.reset()
    @After fun tearDown() = TutoringFlow.reset()

    /**
     * Returns the user's appointment with this _id from the stub's state; single throws if none or
     * several match.
     */
    private fun feedback(id: String) = Backend.stub.userState(EMAIL).getAsJsonArray("appointments")
            .map { it.asJsonObject }.single { it["_id"].asString == id }

    @Test fun detailMarksRead_gradesAndNextSteps_rateNotHelpfulWithComments() {
        val a = TutoringFlow.open()
        TutoringFlow.pager(a).currentItem = 2; Host.settle(300)
        // This tab holds two rows, and row 1 is the unread session.
        TutoringFlow.tapRow(a, R.id.list, 2, 1)
        // Opening the detail marks the feedback as read in the stub's state.
        assertTrue(Host.settle(3000) { feedback("ap-0998")["tutor_feedback"].asJsonObject["read"].asBoolean })
        assertTrue(texts(page(a)).startsWith("James Carter\n30-minute session\n"))

        click(a, R.id.tutor_quant_feedback_container)
        val grades = dialog(a.supportFragmentManager, FeedbackQuantDetail::class.java)!!
        // grammar 2, vocabulary 2, pronunciation 1, listening 3, fluency 2
        val shown = texts(grades.dialog!!.window!!.decorView).lines().filter { it in setOf("Not rated", "Needs work", "Good", "Excellent") }
        // Levels map to labels as 1 Needs work, 2 Good, 3 Excellent, in the order grammar,
        // vocabulary, pronunciation, listening, fluency.
        assertEquals(listOf("Good", "Good", "Needs work", "Excellent", "Good"), shown)
        grades.dismiss(); Host.settle(200)
        click(a, R.id.tutor_qual_feedback_container)
        val next = dialog(a.supportFragmentManager, FeedbackQualDetail::class.java)!!
        assertTrue(texts(next.dialog!!.window!!.decorView).contains("Review irregular past forms"))
        next.dismiss(); Host.settle(200)

        click(a, R.id.notHelpful)
        (shown(a, R.id.commentsEditText) as EditText).setText("Too fast")
        click(a, R.id.btn_submit_student_feedback)
        // Waits until the stub has stored the learner's feedback on the appointment.
        assertTrue(Host.settle(3000) { feedback("ap-0998").has("user_feedback") })
        val sent = feedback("ap-0998")["user_feedback"].asJsonObject
        // The stub keeps helpful as the string "false", next to the comment.
        assertEquals("false" to "Too fast", sent["helpful"].asString to sent["comments"].asString)
    }
}
