/*
 * Plays each activity type through the app's own screens and checks the result the backend stub
 * and the local store record for it. LessonPlay.start signs in, sets how many activities of a
 * lesson are already done and opens the next one, so the third argument picks which activity is
 * under test. The play and playQuiz loops tap answers until the current fragment is replaced, and
 * then recordedCount runs the upload service until the stub holds the expected number of results.
 * The results are compared as "correct/total" strings, indexed by the activity's place in the
 * lesson.
 */
package com.fennotra.news.activities

import android.widget.Button
import android.widget.LinearLayout
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.activities.LessonPlay.current
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fennotra.news.model.VoxyString
import com.fennotra.news.view.activity.ActivitySequenceActivity
import com.fennotra.news.view.fragment.activities.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each activity type, started from the units guide and played by taps to its recorded result. */
@RunWith(RobolectricTestRunner::class)
class ActivityTypesTest {

    /**
     * Clears the stub and Realm before each test so progress set by one test never leaks into the
     * next.
     */
    @Before fun setUp() = LessonPlay.reset()

    /**
     * No activities are done in lesson 0 of unit 101, so the vocabulary quiz is its first activity
     * and its result lands at index 0.
     */
    @Test fun vocabularyQuiz_rightMeaningPickedForEveryWord_recordsAllCorrect() {
        val player = LessonPlay.start(101, 0, 0)
        val quiz = current(player) as QuizActivityFragment
        // Maps each word's text to its definition so the right answer button can be found by its
        // label. A word with no matching button makes first throw and fails the test.
        val defs = quiz.allStrings.associate { it.text to it.definition }
        var asked = 0
        // Stops once the quiz fragment is replaced. The cap of 20 only guards against a quiz that
        // never ends.
        while (current(player) === quiz && asked < 20) {
            val view = quiz.view ?: break
            val word = view.findViewById<android.widget.TextView>(R.id.quiz_word).text.toString()
            val answers = view.findViewById<LinearLayout>(R.id.quiz_answers)
            (0 until answers.childCount).map { answers.getChildAt(it) as Button }.first { it.text == defs[word] }.performClick()
            asked++
            Host.settle(1500) { current(player) !== quiz || view.findViewById<android.widget.TextView>(R.id.quiz_word).text != word }
        }
        // The lesson began with 0 done, so one recorded activity means this quiz was uploaded.
        LessonPlay.recordedCount(101, 0, 1)
        assertEquals(listOf("$asked/$asked"), LessonPlay.recorded(101, 0))
        // The Realm copy of the lesson must hold the same result as the stub.
        assertEquals(listOf("$asked/$asked"), LessonPlay.stored("l-101-1"))
    }

    /** Plays the running activity: [tap] taps for the word asked, until the activity is done. */
    private fun play(player: ActivitySequenceActivity, tap: (VoxyActivityFragment, VoxyString) -> Unit): Int {
        // The fragment is captured once so the loop can tell when the player moves on to the next
        // activity.
        val fragment = current(player)!!
        var asked = 0
        while (current(player) === fragment && asked < 30) {
            // A null word means the activity asks nothing more, so the loop stops even if the
            // fragment stays.
            val word = LessonPlay.asked(fragment) ?: break
            // The question index is read before the tap so the settle condition can see it change.
            val question = LessonPlay.question(fragment)
            tap(fragment, word)
            asked++
            Host.settle(3000) { current(player) !== fragment || LessonPlay.question(fragment) != question || LessonPlay.asked(fragment) !== word }
        }
        // The number of words tapped becomes the total expected in the recorded result.
        return asked
    }

    /**
     * Only visible buttons count, so hidden answer choices are never tapped.
     */
    private fun buttons(v: View) = Host.all(v) { it is Button && it.isShown }.map { it as Button }

    @Test fun wordMatch_wordPickedForEachHighlight_recordsAllCorrect() {
        // With one activity done, word match is the second activity, so its result is at index 1
        // and two results are expected.
        val player = LessonPlay.start(101, 0, 1)
        assertTrue(current(player) is WordMatchFragment)
        val asked = play(player) { f, word -> buttons(f.view!!).first { it.text == word.text }.performClick() }
        LessonPlay.recordedCount(101, 0, 2)
        assertEquals("$asked/$asked", LessonPlay.recorded(101, 0)[1])
    }

    /** Strikes running out: two wrong picks end each word as missed, and the result says so. */
    @Test fun wordMatch_strikesRunOut_recordsEveryWordMissed() {
        val player = LessonPlay.start(101, 0, 1)
        // For each word, taps up to two buttons whose label is not the word, so every word runs
        // out of strikes and none is correct.
        val asked = play(player) { f, word -> buttons(f.view!!).filter { it.text != word.text }.take(2).forEach { it.performClick() } }
        LessonPlay.recordedCount(101, 0, 2)
        assertEquals("0/$asked", LessonPlay.recorded(101, 0)[1])
    }

    @Test fun missingWords_eachWordTyped_recordsAllCorrect() {
        val player = LessonPlay.start(101, 0, 2)
        assertTrue(current(player) is SpellingActivityFragment)
        val asked = play(player) { f, word ->
            val field = f.view!!.findViewById<EditText>(R.id.quizText)
            // Types only the word's letters, one at a time at the cursor, so spaces and
            // punctuation are never entered.
            for (c in word.text!!.filter { it.isLetter() }) field.text.insert(field.selectionStart, c.toString())
        }
        LessonPlay.recordedCount(101, 0, 3)
        assertEquals("$asked/$asked", LessonPlay.recorded(101, 0)[2])
        // The unit's current counter reads 1 after this third activity is recorded.
        assertEquals("its third activity ends the lesson", 1, LessonPlay.lessonsDone(101))
    }

    /** Plays a comprehension quiz by tapping the right answer of each question (seed: [right]), or ([wrong]) every other one. */
    private fun playQuiz(player: ActivitySequenceActivity, right: Set<String>, wrong: Boolean = false): Int {
        val fragment = current(player)!!
        var asked = 0
        // The cap of 10 guards against a quiz that keeps asking.
        while (current(player) === fragment && asked < 10) {
            // The question text is captured so the settle condition can tell that the next
            // question is showing.
            val question = fragment.view!!.findViewById<TextView>(R.id.compQuestion).text.toString()
            // In wrong mode every wrong choice is tapped in one pass. Otherwise the first button
            // whose label is in the right set is tapped, one per question.
            if (wrong) buttons(fragment.view!!).filter { it.text.toString() !in right }.forEach { it.performClick() }
            else buttons(fragment.view!!).first { it.text.toString() in right }.performClick()
            asked++
            Host.settle(4000) { current(player) !== fragment || fragment.view!!.findViewById<TextView>(R.id.compQuestion).text != question }
        }
        return asked
    }

    @Test fun readingComprehension_rightAnswers_recordsAllCorrect() {
        val player = LessonPlay.start(105, 0, 0)
        assertTrue(current(player) is ResourceFragment)
        // The set holds one right answer for each question the reading quiz asks.
        val asked = playQuiz(player, setOf("Every Saturday", "Plastic bags cost extra", "She paid less for apples"))
        LessonPlay.recordedCount(105, 0, 1)
        assertEquals("$asked/$asked", LessonPlay.recorded(105, 0)[0])
    }

    /** Every wrong answer tapped: the wrong picks run out, and the tap after that, while the right answer shows, is not graded. */
    @Test fun readingComprehension_tapAfterWrongPicksRunOut_isNotGraded() {
        val player = LessonPlay.start(105, 0, 0)
        val asked = playQuiz(player, setOf("Every Saturday", "Plastic bags cost extra", "She paid less for apples"), wrong = true)
        LessonPlay.recordedCount(105, 0, 1)
        // Three questions are still counted even though the tap after the wrong picks run out is
        // not graded.
        assertEquals(3, asked)
        assertEquals("0/3", LessonPlay.recorded(105, 0)[0])
    }

    @Test fun listeningComprehension_songPlayedThenAnswered_recordsAllCorrect() {
        val player = LessonPlay.start(101, 1, 0)
        val song = current(player) as ResourceFragment
        // The song must play before the quiz questions can be answered.
        val play = song.view!!.findViewById<View>(R.id.media_controller_play)
        // Ready means either the song is already playing or its play button shows.
        // LessonPlay.reset gives every media source 3000 ms.
        assertTrue("song ready", Host.settle(3000) { song.isPlaying() || play.isShown })
        play.performClick()
        assertTrue("song playing", song.isPlaying())
        val asked = playQuiz(player, setOf("A cup of coffee", "Yellow"))
        LessonPlay.recordedCount(101, 1, 1)
        // The right set holds two answers, so the result must read 2/2.
        assertEquals("2/2", LessonPlay.recorded(101, 1)[0])
    }

    @Test fun sentenceMix_wordThatFitsPicked_recordsAllCorrect() {
        val player = LessonPlay.start(105, 0, 1)
        assertTrue(current(player) is SentenceMixFragment)
        // the app goes to the background on the first question: its state is saved
        current(player)!!.onSaveInstanceState(android.os.Bundle())
        // Taps the first enabled button whose label starts with the asked word.
        val asked = play(player) { f, word -> buttons(f.view!!).first { it.isEnabled && it.text.startsWith(word.text!!) }.performClick() }
        LessonPlay.recordedCount(105, 0, 2)
        assertEquals("$asked/$asked", LessonPlay.recorded(105, 0)[1])
    }

    /** A word that the text holds only in another form is still asked after the first. */
    @Test fun sentenceMix_laterWordNotInTheText_isStillAsked() {
        // The second test string is renamed through reflection, so the text holds that word only
        // in another form.
        val player = LessonPlay.start(105, 0, 1)
        (LessonPlay.getter("getTestStrings").invoke(current(player) as SentenceMixFragment) as List<*>).filterIsInstance<VoxyString>()[1].text = "wanders"
        val asked = play(player) { f, word -> buttons(f.view!!).first { it.isEnabled && it.text.startsWith(word.text!!) }.performClick() }
        LessonPlay.recordedCount(105, 0, 2)
        assertEquals("$asked/$asked", LessonPlay.recorded(105, 0)[1])
    }

    /**
     * One activity of lesson 1 is done, so the scramble is its second activity.
     */
    @Test fun wordScramble_lettersTappedInOrder_recordsAllCorrect() {
        val player = LessonPlay.start(105, 1, 1)
        assertTrue(current(player) is WordScrambleFragment)
        val asked = play(player) { f, word ->
            for (c in word.text!!.filter { it != ' ' }) {
                buttons(f.view!!).first { it.isEnabled && it.text == c.toString() }.performClick()
                // The UI is let run after each letter so the next letter button is enabled before
                // it is looked up.
                Host.idle()
            }
        }
        LessonPlay.recordedCount(105, 1, 2)
        assertEquals("$asked/$asked", LessonPlay.recorded(105, 1)[1])
        // The lesson counter of unit 105 reaches 2 once this last activity is recorded.
        assertEquals("the unit is played to its end", 2, LessonPlay.lessonsDone(105))
    }
}
