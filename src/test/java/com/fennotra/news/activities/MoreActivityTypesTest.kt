/*
 * Plays three more activity types from start to end. Each test starts a unit 101 lesson through
 * LessonPlay and answers every question as a user would: touching sound buttons, tapping picture
 * hotspots or choosing quiz buttons. It then runs the upload until the stub holds the lesson's
 * result. The loops read the fragment's state on every turn, either the asked word or the chooser
 * grid, so they follow whatever order the lesson uses. A loop stops when the player moves to
 * another fragment or when a turn cap is reached.
 */
package com.fennotra.news.activities

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.activities.LessonPlay.current
import com.fennotra.news.view.adapter.ImageTag
import com.fennotra.news.view.fragment.activities.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The remaining activity types, started from the units guide and played by taps to their recorded result. */
@RunWith(RobolectricTestRunner::class)
class MoreActivityTypesTest {

    /**
     * Every test starts with an empty stub and Realm, and with media that lasts 3000 ms.
     */
    @Before fun setUp() = LessonPlay.reset()

    /** A finger put down on [v] and lifted. */
    private fun touch(v: View, x: Float = 1f, y: Float = 1f) {
        // Both events share one timestamp, and the coordinates are local to the view.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Each event is recycled after dispatch, because obtain takes it from a shared pool.
            MotionEvent.obtain(t, t, action, x, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }

    /**
     * For every word, the sound matching the highlighted word is touched and Continue is pressed.
     */
    @Test fun audioMatch_soundOfTheHighlightedWordPicked_recordsAllCorrect() {
        // Lesson 1 with one activity done opens at its second activity, so this result lands at
        // index 1 of the recorded list.
        val player = LessonPlay.start(101, 1, 1)
        val f = current(player) as AudioMatchFragment
        // Only a shown button whose tag equals the asked word is touched; first fails the test if
        // no button matches.
        val sounds = listOf(R.id.ibtn_sound_one, R.id.ibtn_sound_two, R.id.ibtn_sound_three, R.id.ibtn_sound_four, R.id.ibtn_sound_five)
        var asked = 0
        // The cap of 20 stops a stuck page from looping forever; leaving the fragment ends the
        // loop in the normal way.
        while (current(player) === f && asked < 20) {
            // the first word is highlighted once the page has had a second to load
            assertTrue("word highlighted", Host.settle(3000) { current(player) !== f || LessonPlay.question(f) > asked })
            if (current(player) !== f) break
            val word = LessonPlay.asked(f)!!.text
            touch(sounds.map { f.view!!.findViewById<ImageButton>(it) }.first { it.isShown && it.tag == word })
            f.view!!.findViewById<View>(R.id.btn_continue).performClick()
            asked++
        }
        // Waits for two recorded activities: the one seeded by start and the one just played.
        LessonPlay.recordedCount(101, 1, 2)
        // Every word was answered right once, so 8 words, for example, give "8/8".
        assertEquals("$asked/$asked", LessonPlay.recorded(101, 1)[1])
    }

    /** A sound picked at once, before the page's first second is up, is graded as the highlighted word. */
    @Test fun audioMatch_soundPickedAtOnce_isGraded() {
        val player = LessonPlay.start(101, 1, 1)
        val f = current(player) as AudioMatchFragment
        val word = LessonPlay.asked(f)!!.text
        // The sound is touched without waiting for the highlight; the test passes only if Continue
        // then moves to another word, which shows the early pick was graded.
        touch(listOf(R.id.ibtn_sound_one, R.id.ibtn_sound_two, R.id.ibtn_sound_three, R.id.ibtn_sound_four)
            .map { f.view!!.findViewById<ImageButton>(it) }.first { it.tag == word })
        f.view!!.findViewById<View>(R.id.btn_continue).performClick()
        assertTrue("next word asked", Host.settle(3000) { LessonPlay.asked(f)?.text != word })
    }

    @Test fun imageTagger_eachWordFoundInThePicture_recordsAllCorrect() {
        val player = LessonPlay.start(101, 2, 0)
        val f = current(player) as ImageTaggerFragment
        // The intro child fragment comes first and has to be dismissed before the chooser appears.
        val intro = f.childFragmentManager.findFragmentByTag("pre_frag")
        assertTrue("intro shown", intro is PreImageTaggerFragment)
        intro!!.view!!.findViewById<View>(R.id.pre_image_tagger_start).performClick()
        var asked = 0
        // A cap of 10 turns; leaving the fragment or having no open tag left ends the loop.
        while (current(player) === f && asked < 10) {
            var grid: GridView? = null
            assertTrue("chooser", Host.settle(5000) {
                // The chooser's list is looked up again on each turn, and the wait ends once it
                // has an adapter.
                grid = f.childFragmentManager.findFragmentByTag("chooser_fragment")?.view?.findViewById(android.R.id.list); grid?.adapter != null })
            // A tag whose state is 0 is treated as not yet found; when none is left the loop ends.
            val open = (0 until grid!!.adapter.count).firstOrNull { (grid!!.adapter.getItem(it) as ImageTag).state == 0 } ?: break
            // The key is saved before the click, because the hotspot on the picture is found by
            // carrying the same key as its tag.
            val key = (grid!!.adapter.getItem(open) as ImageTag).string.key
            grid!!.performItemClick(grid!!.getChildAt(open), open, open.toLong())
            var spot: View? = null
            assertTrue("hotspot placed", Host.settle(3000) {
                spot = f.view?.let { v -> Host.find(v) { it.tag == key && it.isShown } }; spot != null })
            touch(spot!!)
            asked++
            Host.settle(5000) { f.childFragmentManager.findFragmentByTag("chooser_fragment")?.isResumed == true }
        }
        // Lesson 2 started with nothing done, so its one result is at index 0.
        LessonPlay.recordedCount(101, 2, 1)
        assertEquals("$asked/$asked", LessonPlay.recorded(101, 2)[0])
        // All six words in the picture were found.
        assertEquals(6, asked)
    }

    @Test fun timestampQuiz_videoWatchedAndEachSegmentAnswered_recordsAllCorrect() {
        val player = LessonPlay.start(101, 3, 0)
        val f = current(player) as VideoFragment
        val video = f.view!!.findViewById<VideoView>(R.id.videoPlayer)
        val screen = shadowOf(video)
        // the host's player: the video loads 45 s long and plays on while it is playing
        screen.setDuration(45000)
        // onPrepared is called by hand after setDuration, so the fragment sees a 45000 ms video
        // when it handles preparation.
        screen.onPreparedListener.onPrepared(null)
        // Each call moves the position forward 1000 ms while playing, capped at 45000, and fires
        // completion once the end is reached; settle calls it on every check, so the video
        // advances only while the test waits.
        val playing = {
            if (video.isPlaying) video.seekTo(minOf(video.currentPosition + 1000, 45000))
            if (video.isPlaying && video.currentPosition >= 45000) screen.onCompletionListener.onCompletion(null)
        }
        // The video area is tapped before the loop starts; playing() advances only while the
        // VideoView reports isPlaying.
        f.view!!.findViewById<View>(R.id.videoLayout).performClick()
        val quiz = f.view!!.findViewById<View>(R.id.quizLayout)
        // single fails the test unless exactly one button on the quiz shows an answer from this
        // set.
        val right = setOf("Five years", "Staying calm under pressure", "They are flexible")
        var asked = 0
        while (asked < 3) {
            // Each wait plays the video on until the quiz overlay appears for the next question.
            assertTrue("question shown", Host.settle(5000) { playing(); quiz.isShown })
            val question = f.view!!.findViewById<TextView>(R.id.questionText).text.toString()
            Host.all(quiz) { it is Button && it.text.toString() in right }.single().performClick()
            asked++
            Host.settle(3000) { f.view?.findViewById<TextView>(R.id.questionText)?.text != question || !quiz.isShown }
        }
        // After the third answer the video plays on to 45000 ms, completion fires, and the player
        // leaves this fragment.
        assertTrue("video ended", Host.settle(5000) { playing(); current(player) !== f })
        LessonPlay.recordedCount(101, 3, 1)
        assertEquals("3/3", LessonPlay.recorded(101, 3)[0])
    }
}
