/*
 * Drives a unit's achievement test end to end. A signed-in user taps start on the guide. The test
 * screen is built from the intent the guide started. Each question fragment tagged "current" is
 * answered until none is left. Outcomes are read from the "achievement_fragment" result screen and
 * from the stub backend's user state and request log. open() must run before anything uses
 * controller, because it is what sets it.
 */
package com.fennotra.news.lesson

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.guide.Learner
import com.fennotra.news.view.activity.AchievementTestActivity
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.fragment.GoalFragment
import com.fennotra.news.view.fragment.activities.QuizActivityFragment
import com.fennotra.news.view.fragment.activities.SpellingActivityFragment
import com.fennotra.news.view.fragment.activities.VoxyActivityFragment
import com.fennotra.news.view.fragment.activities.WordMatchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AchievementTestTest {

    @Before
    fun setUp() = Lesson.reset()

    /** With the lesson of Advanced Presentations done, start opens its unit test; answers, result and the next unit. */
    @Test
    fun unitTestFromTheGuidePassesAndStartsTheNextUnit() {
        // Unit 107's progress is set in the stub before Lesson.guide() signs in, so the guide
        // already reflects it when its start button is tapped.
        Backend.stub.setUnitProgress(Lesson.EMAIL, 107, 1, 0)
        val guide = Lesson.guide()
        val test = open(guide)
        // the timer is started, then paused: the pause screen covers the test until resumed
        val first = Lesson.current(test)!!.view!!
        // The timer buttons belong to the first question's view, so they are tapped before any
        // answer replaces that fragment.
        first.findViewById<View>(R.id.timerButton).performClick()
        first.findViewById<View>(R.id.timerPlayPauseButton).performClick()
        // The pause screen is looked up only after idling; if no fragment tagged "pause" exists
        // yet, the !! fails the test.
        Host.idle()
        val pause = test.supportFragmentManager.findFragmentByTag("pause")!!.view!!
        pause.findViewById<View>(R.id.resume).performClick()
        assertTrue("resumed", Host.settle(2000) { test.supportFragmentManager.findFragmentByTag("pause")?.isAdded != true })

        val types = mutableListOf<String>()
        // The loop ends once no fragment is tagged "current". Each pass records the question's
        // class so the order of question types can be compared afterwards.
        while (true) {
            val q = Lesson.current(test) as VoxyActivityFragment? ?: break
            types.add(q.javaClass.simpleName)
            answer(test, q)
        }
        assertEquals(listOf("QuizActivityFragment", "SpellingActivityFragment"), types)
        val result = test.supportFragmentManager.findFragmentByTag("achievement_fragment")!!.view!!
        // Both questions answered right gives "100%".
        assertEquals("100%", result.findViewById<TextView>(R.id.testCompleteScore).text.toString())
        assertEquals(test.getString(R.string.achievement_test_pass_header), result.findViewById<TextView>(R.id.testCompleteHeader).text.toString())
        assertEquals(test.getString(R.string.achievement_test_pass_with_auto_assigned_unit_message), result.findViewById<TextView>(R.id.testCompleteMessage).text.toString())
        assertEquals("Kitchen Talk", result.findViewById<TextView>(R.id.testCompleteUnitName).text.toString())

        // After a pass, the stub marks unit 107 complete and unit 106 active. Two "/test/answer"
        // requests mean one request per question.
        val units = Backend.stub.userState(Lesson.EMAIL).getAsJsonObject("units")
        assertTrue(units.getAsJsonObject("107")["complete"].asBoolean)
        assertTrue(units.getAsJsonObject("106")["active"].asBoolean)
        assertEquals(2, Backend.stub.requests().count { it.path.endsWith("/test/answer") })
        result.findViewById<Button>(R.id.testCompleteButton).performClick()
        assertTrue(test.isFinishing)

        // back on the guide, its pages follow the active units: the next unit stands where the passed one stood
        Learner.comeBack(guide)
        // The guide's GoalFragment titles are polled until the next unit appears. The passed
        // unit's title must then be gone, and the titles found are printed as the assertion
        // message.
        assertTrue(Host.settle { titles(guide).contains("Kitchen Talk") })
        assertTrue(titles(guide).toString(), "Advanced Presentations" !in titles(guide))
    }

    /** Unit 101's test, two questions a lesson of its four: the first vocabulary question answered wrong counts against the score. */
    @Test
    fun unitTestOfAUnitWithFourLessonsScoresAWrongVocabularyAnswer() {
        Backend.stub.setUnitProgress(Lesson.EMAIL, 101, 4, 0)
        // test is a var because the rotation inside the loop replaces it with the recreated
        // activity. Later lookups of "current" must go through the new activity's fragment
        // manager.
        var test = open(Lesson.guide())
        val types = mutableListOf<String>()
        while (true) {
            val q = Lesson.current(test) as VoxyActivityFragment? ?: break
            types.add(q.javaClass.simpleName)
            // types already holds the current question when answer runs, so size 1 marks only the
            // first question as answered wrongly.
            answer(test, q, wrong = types.size == 1)
            // the screen turned after the first answer: the test goes on where it was
            if (types.size == 1) test = controller.recreate().get().also { Host.settle(500) }
        }
        assertEquals(List(3) { "QuizActivityFragment" } + List(3) { "SpellingActivityFragment" } + List(2) { "WordMatchFragment" }, types)
        val result = test.supportFragmentManager.findFragmentByTag("achievement_fragment")!!.view!!
        // Seven right answers of eight is 87.5 percent, shown as "87%", not rounded up to 88.
        assertEquals("87%", result.findViewById<TextView>(R.id.testCompleteScore).text.toString())
        val answers = Backend.stub.userState(Lesson.EMAIL).getAsJsonObject("units").getAsJsonObject("101").getAsJsonObject("test").getAsJsonObject("answers")
        // The stub's answers object keeps insertion order, so the wrong first answer is the
        // leading false.
        assertEquals(listOf(false) + List(7) { true }, answers.entrySet().map { it.value.asBoolean })
    }

    /**
     * GoalFragments without a view are skipped by mapNotNull rather than failing.
     */
    private fun titles(guide: GuideActivity) = guide.supportFragmentManager.fragments.filterIsInstance<GoalFragment>()
        .mapNotNull { it.view?.findViewById<TextView>(R.id.goal_title)?.text?.toString() }

    /**
     * Set by open(). The second test needs it to recreate the running test activity.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<AchievementTestActivity>

    /**
     * Waits for the guide's start button, taps it, and builds the test activity from the intent
     * the guide started. It returns only once the first question has a view.
     */
    private fun open(guide: GuideActivity): AchievementTestActivity {
        val button = guide.findViewById<View>(R.id.btn_start_lesson)
        assertTrue("start button", Host.settle { button.isShown })
        button.performClick()
        controller = Robolectric.buildActivity(AchievementTestActivity::class.java,
                Lesson.next(guide, AchievementTestActivity::class.java)).setup()
        val test = controller.get()
        assertTrue("first question", Host.settle { Lesson.current(test)?.view != null })
        return test
    }

    /** Answers the shown question as the user reads it: the word's meaning (or every wrong one), its spelling, or the word itself. */
    private fun answer(test: AchievementTestActivity, q: VoxyActivityFragment, wrong: Boolean = false) {
        // Spelling and word-match questions are both answered with the text of the activity's
        // first string.
        val string = test.allStrings[0]
        val v = q.view!!
        when (q) {
            is QuizActivityFragment -> Lesson.answerQuiz(test, if (wrong) 1 else 0)
            is SpellingActivityFragment -> {
                val field = v.findViewById<EditText>(R.id.quizText)
                // Only letters are typed, one at a time at the cursor, so spaces or punctuation in
                // the word are never entered.
                string.text!!.filter { it.isLetter() }.forEach { field.text.insert(field.selectionStart, it.toString()) }
            }
            is WordMatchFragment -> Host.all(v) { it is Button && it.isShown && it.text == string.text }.first().performClick()
        }
        // Waiting for the current fragment to change keeps the next pass from answering the same
        // question twice.
        assertTrue("next question", Host.settle { Lesson.current(test) !== q })
    }
}
