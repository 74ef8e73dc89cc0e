/*
 * Plays the memory game and the bubble game through their fragments and checks the results
 * recorded for each. The memory tests wait for each definition, then tap the answer button tagged
 * with the asked word. The bubble test waits for the asked word's bubble to finish growing and
 * taps it, until the results dialog appears and its next button is tapped.
 */
package com.fennotra.news.activities

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.activities.LessonPlay.current
import com.fennotra.news.view.custom.bubbles.BubbleView
import com.fennotra.news.view.fragment.activities.BubbleGameFragment
import com.fennotra.news.view.fragment.activities.BubbleGamePostDialog
import com.fennotra.news.view.fragment.activities.MemoryGameFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/** The two word games, started from the units guide and played by taps to their recorded result. */
@RunWith(RobolectricTestRunner::class)
class GameTypesTest {

    @Before fun setUp() = LessonPlay.reset()

    @Test fun memoryGame_wordsMemorizedThenPickedForEachDefinition_recordsAllCorrect() {
        val player = LessonPlay.start(106, 0, 1)
        val f = current(player) as MemoryGameFragment
        // The six answer buttons are looked up once and reused in every round.
        val answers = listOf(R.id.btn_answer_1, R.id.btn_answer_2, R.id.btn_answer_3, R.id.btn_answer_4, R.id.btn_answer_5, R.id.btn_answer_6)
            .map { f.view!!.findViewById<Button>(it) }
        // each preview shows its words on the buttons while the instructions show
        val previews = mutableListOf<Set<String>>()
        fun seePreview() {
            val words = answers.filter { it.isShown }.map { it.text.toString() }.toSet()
            // A set is added only while the instructions show and only when it differs from the
            // last one added, so each preview is counted once.
            if (f.view?.findViewById<View>(R.id.instructions)?.isShown == true && words != previews.lastOrNull()) previews.add(words)
        }
        seePreview()
        var asked = 0
        while (current(player) === f && asked < 10) {
            // the words show for the preview, then hide; each definition follows the last answer
            assertTrue("definition shown", Host.settle(6000) { seePreview(); current(player) !== f || LessonPlay.question(f) > asked })
            if (current(player) !== f) break
            val word = LessonPlay.asked(f)!!.text
            assertTrue("$word was in the preview", word in previews.last())
            // The button is found by its tag, not its text, since the words hide after the
            // preview; single fails if none or several match.
            answers.single { it.isShown && it.isEnabled && it.tag == word }.performClick()
            asked++
        }
        LessonPlay.recordedCount(106, 0, 2)
        assertEquals(6, asked)
        // The six words come as a preview of four, then a preview of the remaining two.
        assertEquals("four words, then the two left", listOf(4, 2), previews.map { it.size })
        assertEquals("6/6", LessonPlay.recorded(106, 0)[1])
    }

    /** A tap after the last allowed wrong guess, while the answer shows, is not taken: each word is still asked once. */
    @Test fun memoryGame_tapAfterStrikesRunOut_isNotTaken() {
        val player = LessonPlay.start(106, 0, 1)
        val f = current(player) as MemoryGameFragment
        val answers = listOf(R.id.btn_answer_1, R.id.btn_answer_2, R.id.btn_answer_3, R.id.btn_answer_4, R.id.btn_answer_5, R.id.btn_answer_6)
            .map { f.view!!.findViewById<Button>(it) }
        var asked = 0
        while (current(player) === f && asked < 10) {
            assertTrue("definition shown", Host.settle(6000) { current(player) !== f || LessonPlay.question(f) > asked })
            if (current(player) !== f) break
            val word = LessonPlay.asked(f)!!.text
            val shown = answers.filter { it.isShown && it.isEnabled }
            // Only the first word gets wrong taps, three of them; every other word is answered
            // right, so 5/6 is expected.
            if (asked == 0) shown.filter { it.tag != word }.take(3).forEach { it.performClick() }
            else shown.single { it.tag == word }.performClick()
            asked++
        }
        LessonPlay.recordedCount(106, 0, 2)
        assertEquals(6, asked)
        assertEquals("5/6", LessonPlay.recorded(106, 0)[1])
    }

    @Test fun bubbleGame_bubbleOfEachHeardWordTapped_recordsAllCorrect() {
        // frames come with the clock, as on a device: the bubbles' endless drift does not move it on
        ShadowChoreographer.setPaused(true)
        val player = LessonPlay.start(106, 1, 1)
        val f = current(player) as BubbleGameFragment
        val bubbles = f.view!!.findViewById<ViewGroup>(R.id.floatingContainer)
        var rounds = 0
        var results: BubbleGamePostDialog? = null
        while (rounds < 10) {
            // the word is heard, then its bubble pops up among the distractors' bubbles
            var bubble: View? = null
            assertTrue("bubbles up", Host.settle(5000) {
                // Both are checked on every pass, so the loop ends as soon as the dialog is added;
                // scaleX 1 picks a bubble that has finished popping up, and its text must be the
                // word asked now.
                results = player.supportFragmentManager.findFragmentByTag("dialog") as BubbleGamePostDialog?
                bubble = Host.find(bubbles) { it is BubbleView && it.isShown && it.scaleX == 1f && it.text.toString() == LessonPlay.asked(f)?.text }
                results != null || bubble != null })
            if (results != null) break
            bubble!!.performClick()
            rounds++
        }
        assertEquals(6, rounds)
        // The result is checked only after the dialog's next button is tapped.
        results!!.view!!.findViewById<View>(R.id.next).performClick()
        LessonPlay.recordedCount(106, 1, 2)
        assertEquals("6/6", LessonPlay.recorded(106, 1)[1])
    }
}
