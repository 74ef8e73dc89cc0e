/*
 * Robolectric tests of the word bank list, its review cards and its filters against the backend
 * stub. The screen is made 2400dp tall so more rows are laid out as RecyclerView children. open()
 * navigates from a signed-in start to WordBankActivity and waits for words. Each step then reads
 * the stub's request log or user state before an action and waits for it to change. WordsLoader's
 * static isLoading, words and totalWords are polled to tell when a load has finished.
 */
package com.fennotra.news.other

import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.wordbank.VocabularyReviewActivity
import com.fennotra.news.view.wordbank.VocabularyReviewFragment
import com.fennotra.news.view.wordbank.WordBankActivity
import com.fennotra.news.view.wordbank.WordsLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class WordBankTest {
    @Before fun setUp() = Drawer.reset()

    /**
     * Set by open(); every test must call open() before touching list.
     */
    private lateinit var screen: WordBankActivity
    /**
     * A getter, so it looks the RecyclerView up on the current screen each time it is read.
     */
    private val list get() = screen.findViewById<RecyclerView>(R.id.words_recycler)

    private fun open() {
        screen = Drawer.open(Host.signIn(), R.id.sidenav_wordbank, WordBankActivity::class.java)
        assertTrue("words listed", Host.settle(5000) { (list.adapter?.itemCount ?: 0) > 0 })
    }

    /**
     * Reads only the laid-out children, not the whole adapter. Host.idle() first lets a pending
     * layout pass finish.
     */
    private fun shownWords(): List<String> { Host.idle(); return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.word).text.toString() } }

    /**
     * Word list loads are the requests whose path begins with the query form of /api/v0/wordbank.
     */
    private fun wordRequests() = Backend.stub.requests().filter { it.path.startsWith("/api/v0/wordbank?") }

    /** Opens the filter panel, selects the chips, applies and waits for the reload. */
    private fun filter(vararg chips: Int) {
        screen.findViewById<View>(R.id.wordbank_filter).performClick(); Host.idle()
        // Clearing first keeps chips from an earlier filter call from combining with the new ones.
        screen.findViewById<View>(R.id.clear_all).performClick(); Host.idle()
        chips.forEach { screen.findViewById<View>(it).performClick() }
        // The count before apply lets the wait below recognise a new request, rather than one from
        // the earlier load.
        val before = wordRequests().size
        screen.findViewById<View>(R.id.apply).performClick()
        // A new request alone is not enough; the loader must also have stopped loading before the
        // list is read.
        assertTrue("reloaded", Host.settle(5000) { wordRequests().size > before && !WordsLoader.isLoading })
        // Lets the adapter and layout catch up with the loaded words.
        Host.settle(300)
    }

    private fun marks() = Backend.stub.requests().filter { it.path.contains("mark_as_known") }

    /**
     * Counts the words in the stub's user state whose favorite flag is true.
     */
    private fun starred() = Backend.stub.userState(Drawer.EMAIL).getAsJsonArray("words").count { it.asJsonObject["favorite"].asBoolean }

    @Test fun listStarAudioRefreshAndReview() {
        open()
        // The stub serves 12 words for this user, and the loader's total must agree with the
        // adapter.
        assertEquals(12, list.adapter!!.itemCount)
        assertEquals(12, WordsLoader.totalWords)

        val first = list.getChildAt(0)
        val starred = starred()
        first.findViewById<CheckBox>(R.id.star).performClick()
        // Waits for a PATCH to wordbank_favorite answered 200; only then is the stored favorite
        // count compared with the count taken before the tap.
        assertTrue("starred", Host.settle(5000) { Backend.stub.requests().any { it.method == "PATCH" && it.path.contains("wordbank_favorite") && it.status == 200 } })
        assertEquals("one more starred word", starred + 1, starred())

        val played = mutableListOf<String>()
        // Every MediaPlayer the shadow prepares reports its private dataSource field into played
        // and gets a 1000 ms duration with no preparation delay, so playback can proceed.
        ShadowMediaPlayer.setMediaInfoProvider { played += ReflectionHelpers.getField<String>(it, "dataSource"); ShadowMediaPlayer.MediaInfo(1000, 0) }
        first.findViewById<View>(R.id.button_audio).performClick()
        assertTrue("audio played", Host.settle(3000) { played.any { it.contains(".mp3") } })

        val before = wordRequests().size                              // pull to refresh: the first page again
        val refresher = screen.findViewById<SwipeRefreshLayout>(R.id.refresher)   // the listener a pull calls
        // Reads SwipeRefreshLayout's private mListener so the test can call exactly what a pull
        // gesture calls.
        val pull = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(refresher, "mListener")
        pull.onRefresh(); pull.onRefresh()                            // pulled twice before the first reply
        // A refresh reloads from the first page, which shows as offset=0 in the latest word
        // request.
        assertTrue(Host.settle(5000) { wordRequests().size > before && wordRequests().last().path.contains("offset=0") })
        assertTrue("reloaded", Host.settle(5000) { !WordsLoader.isLoading && WordsLoader.words.isNotEmpty() })
        Host.settle(500)
        // Two refreshes before the first reply must still leave 12 items, not 24.
        assertEquals("each word once", 12, list.adapter!!.itemCount)
    }

    /** A tap turns the review card over; know and don't know are sent for the word shown. */
    @Test fun reviewCardsKnownAndNotKnown() {
        open()
        screen.findViewById<View>(R.id.vocabulary_review).performClick()
        // Builds the review activity from the intent that the vocabulary_review click started.
        val review = Robolectric.buildActivity(VocabularyReviewActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        fun answer(button: Int, sent: String) {
            Host.idle()
            // The card being shown is the one review fragment that is not being removed; single()
            // fails on zero or two.
            val card = review.supportFragmentManager.fragments.filterIsInstance<VocabularyReviewFragment>().single { !it.isRemoving }
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                // A down then an up at (10,10) forms a tap, which turns the card over before its
                // buttons are used.
                card.requireView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
            val before = marks().size
            card.requireView().findViewById<View>(button).performClick()
            // Waits for a new mark_as_known request answered 200, so the body checked next belongs
            // to this answer.
            assertTrue("sent", Host.settle(5000) { marks().size > before && marks().last().status == 200 })
            // The body maps the shown card's stringKey to 1 for know and 0 for don't know, for
            // example {"key":1}.
            assertTrue(marks().last().body.contains("{\"${card.w.stringKey}\":$sent}"))
        }
        answer(R.id.button_know, "1")
        answer(R.id.button_not_know, "0")
        // One know and one don't know leave each counter at 1.
        assertEquals("1", review.findViewById<TextView>(R.id.words_know).text.toString())
        assertEquals("1", review.findViewById<TextView>(R.id.words_not_know).text.toString())
    }

    @Test fun filtersCombineLastPageAndEmptyState() {
        open()
        filter(R.id.starred, R.id.nouns)
        val query = wordRequests().last().path
        // Both filters travel in one query, starred=true and category=noun. The stub answers with
        // a single word.
        assertTrue(query, query.contains("starred=true") && query.contains("category=noun"))
        assertEquals(listOf("luggage"), shownWords().map { it.lowercase() })

        // The single-word page is short, so it is taken as the last one; scrolling 2000 past it
        // must not request more.
        val requests = wordRequests().size                           // one short page: the last, nothing more asked
        list.scrollBy(0, 2000); Host.settle(500)
        assertEquals(requests, wordRequests().size)

        // The starred and excellent filters match nothing here, so the adapter is empty and the
        // empty view is shown.
        filter(R.id.starred, R.id.excellent)
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty).visibility)
    }
}
