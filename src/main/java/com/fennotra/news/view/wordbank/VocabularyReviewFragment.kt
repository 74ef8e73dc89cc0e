/*
 * Displays one vocabulary card, starting with just the word and an audio button; a tap reveals the
 * definition, stats and an example sentence with the word in bold. Touches on the fragment's root
 * view are sorted by drag distance: a short drag counts as a tap and reveals more, while a longer
 * horizontal drag asks the activity to swipe the card. The know and don't-know buttons adjust the
 * activity's counters and send a WordKnownObject. That object carries timings from timeStart (set
 * when the view is created) and timeShowMore (set on the first reveal).
 */
package com.fennotra.news.view.wordbank

import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.Exposure
import com.fennotra.news.model.Word
import com.fennotra.news.model.WordKnownObject
import com.fennotra.news.view.fragment.VoxyFragment
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.util.Date

class VocabularyReviewFragment : VoxyFragment() {
    /**
     * Lazy, so a MediaPlayer is only created once audio is tapped. Playback starts from the
     * prepared listener, once the async preparation finishes.
     */
    private val mediaPlayerLazy = lazy { MediaPlayer().apply { setOnPreparedListener { start() } } }
    private val mediaPlayer by mediaPlayerLazy

    lateinit var w: Word
    /**
     * The card's position, read from the arguments and sent as the offset in each WordKnownObject.
     */
    var offset = 0

    /**
     * Raw screen coordinates captured at ACTION_DOWN; each later event measures its drag distance
     * from them.
     */
    private var startMoveX: Float = 0f
    private var startMoveY: Float = 0f
    private var originalX: Float = 0f
    private var originalY: Float = 0f

    /**
     * Epoch milliseconds. A timeShowMore of 0 means the card has not been revealed yet, which lets
     * showMore run its reveal once.
     */
    private var timeStart: Long = 0
    private var timeShowMore: Long = 0
    private var timeMarkWord: Long = 0


    // Bind views
    lateinit var content: View
    lateinit var mainPart: View
    lateinit var secondPart: View
    lateinit var audio: View
    lateinit var tapToMoreText: View
    lateinit var word: TextView
    lateinit var definition: TextView
    lateinit var straight: TextView
    lateinit var views: TextView
    lateinit var category: TextView
    lateinit var exampleImage: ImageView
    lateinit var example: TextView
    lateinit var exampleContainer: View
    lateinit var buttonKnow: TextView
    lateinit var buttonNotKnow: TextView


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Arguments are expected from newInstance; the !! throws if the fragment was created any
        // other way.
        w = arguments!!.getSerializable("word") as Word
        offset = arguments!!.getInt("position")

        // INFLATE
        val mainView = layoutInflater.inflate(R.layout.wordbank_vocabulary_review_fragment, container, false)

        // BIND VIEWS
        content = mainView.findViewById(R.id.content)
        mainPart = mainView.findViewById(R.id.main_part)
        secondPart = mainView.findViewById(R.id.second_part)
        audio = mainView.findViewById(R.id.button_audio)
        tapToMoreText = mainView.findViewById(R.id.tap_to_more)
        word = mainView.findViewById(R.id.word)
        definition = mainView.findViewById(R.id.definition)
        straight = mainView.findViewById(R.id.straight)
        views = mainView.findViewById(R.id.views)
        category = mainView.findViewById(R.id.category)
        exampleImage = mainView.findViewById(R.id.image_example)
        example = mainView.findViewById(R.id.example)
        exampleContainer = mainView.findViewById(R.id.example_container)
        buttonKnow = mainView.findViewById(R.id.button_know)
        buttonNotKnow = mainView.findViewById(R.id.button_not_know)

        // Start of the card's lifetime; timeTotal in buildWordKnownObject is measured from here.
        timeStart = System.currentTimeMillis()
        return mainView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Bind
        bind(w)
        // bind runs here rather than in onCreateView because setupSwipe attaches to the fragment's
        // view, which is only non-null after onCreateView has returned.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        // Checking isInitialized avoids creating a player only to release it when audio was never
        // played.
        if (mediaPlayerLazy.isInitialized()) {
            mediaPlayer.release()
        }
        super.onDestroy()
    }


    fun bind(word: Word) {
        setupMainPart(word)
        secondPart.visibility = View.GONE
    }

    private fun setupMainPart(word: Word) {
        // Main part
        this.word.text = word.word
        audio.onClick { onAudioClicked(word) }
        tapToMoreText.visibility = View.VISIBLE

        // Setup touch listeners
        setupSwipe()
    }

    private fun setupSecondPart(word: Word) {
        // Once the extra content appears, the main part sizes to its content instead of a fixed
        // height.
        mainPart.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        secondPart.visibility = View.VISIBLE

        definition.text = word.definition
        straight.text = word.strength.capitalize()
        views.text = word.views.toString()
        category.text = word.category.capitalize()
        example.text = word.example

        // Uses the first exposure with a non-blank word to highlight; if none exists, the example
        // container is hidden.
        val exposure = word.exposures.firstOrNull { !it.wordToHighlight.isNullOrBlank() }

        if (exposure != null) {
            // Show example
            exampleContainer.visibility = View.VISIBLE
            // Show image
            ImageInteractor.setImage(exposure.imageUrl, exampleImage)
            // Show text
            example.text = buildExampleString(exposure)
        } else {
            exampleContainer.visibility = View.GONE
        }

        // The counters follow the word's state: from null, wordsKnown goes up by 1; from false,
        // wordsNotKnown goes down and wordsKnown goes up. If the word is already known, only the
        // card swipe happens and no request is sent.
        buttonKnow.onClick {
            (activity as VocabularyReviewActivity).swipeCardRight()
            if (word.isKnown == true) return@onClick
            if (word.isKnown == false) {
                (activity as VocabularyReviewActivity).wordsNotKnown--
            }
            word.isKnown = true
            (activity as VocabularyReviewActivity).wordsKnown++
            Interactors.client.markAsKnown(buildWordKnownObject(1)).executeRequest()
        }

        // Mirrors the know button: from true, wordsKnown goes down before wordsNotKnown goes up.
        // Repeating the same answer sends nothing.
        buttonNotKnow.onClick {
            (activity as VocabularyReviewActivity).swipeCardRight()
            if (word.isKnown == false) return@onClick
            if (word.isKnown == true) {
                (activity as VocabularyReviewActivity).wordsKnown--
            }
            word.isKnown = false
            (activity as VocabularyReviewActivity).wordsNotKnown++
            Interactors.client.markAsKnown(buildWordKnownObject(0)).executeRequest()
        }
    }

    private fun showMore() {
        if (timeShowMore != 0L) {
            return
        }
        timeShowMore = System.currentTimeMillis()
        tapToMoreText.visibility = View.GONE
        setupSecondPart(w)
    }

    /**
     * SWIPE HANDLING
     */
    private val CARDS_SWIPE_LENGTH = 90
    /**
     * Returns true for every event so that the view keeps receiving the gesture after ACTION_DOWN.
     * For example, a press at x=200 released at x=250 gives |50| < 90, which counts as a tap. A
     * release at x=320 gives 120 with a positive sign, which calls swipeCardLeft.
     */
    val swipe = { view: View, event: MotionEvent ->
        val ex = event.rawX
        val ey = event.rawY
        val posx = ex - startMoveX
        val posy = ey - startMoveY

        when (event.action and MotionEvent.ACTION_MASK) {
            // A cancelled gesture is handled exactly like a release.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (Math.abs(posx) < CARDS_SWIPE_LENGTH) {
                    view.x = originalX
                    view.y = originalY
                    showMore()
                } else {
                    if (posx > 0) {
                        (activity as VocabularyReviewActivity).swipeCardLeft()
                    } else {
                        (activity as VocabularyReviewActivity).swipeCardRight()
                    }
                }
            }

            MotionEvent.ACTION_DOWN -> {
                startMoveX = ex
                startMoveY = ey
            }

            // A second finger going down or up reveals the extra content directly, without the
            // showMore guard or setting timeShowMore.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                tapToMoreText.visibility = View.GONE
                setupSecondPart(w)
            }
        }
        view.invalidate()
        true
    }


    private fun setupSwipe() {
        view?.setOnTouchListener { v, event -> swipe(v, event) }
    }

    private fun buildWordKnownObject(isKnown: Int): WordKnownObject {
        timeMarkWord = System.currentTimeMillis()

        val offset = offset
        // Milliseconds are converted to fractional seconds, so a start at 1000 and a mark at 4500
        // give 3.5.
        val timeTotal = (timeMarkWord - timeStart) / 1000f
        val timeToChoose = (timeMarkWord - timeShowMore) / 1000f
        // Integer division truncates to whole hours, so an offset of 19800000 ms gives 5.
        val offsetHours = Utility.myTimezone.getOffset(Date().time) / 1000 / 60 / 60

        // Keyed by the word's stringKey, with 1 meaning known and 0 meaning not known.
        return WordKnownObject(offset, timeTotal, timeToChoose, offsetHours,
            mapOf(w.stringKey to isKnown))
    }

    private fun onAudioClicked(word: Word) {
        // reset lets the player take a new data source after an earlier playback. Any failure is
        // swallowed, so the tap simply plays nothing.
        try {
            mediaPlayer.reset()
            mediaPlayer.setDataSource(word.audioUrl)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
        }
    }

    /**
     * Bolds only the highlighted word. With "I ", "ran" and " home", the span covers 2 to 5.
     */
    private fun buildExampleString(exposure: Exposure): SpannableString {
        val spannedString = SpannableString(exposure.firstHalf + exposure.wordToHighlight +
            exposure.secondHalf)

        val start = exposure.firstHalf.length
        val end = start + exposure.wordToHighlight.length

        spannedString.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannedString
    }

    companion object {
        /**
         * Stores the word and position under the keys that onCreateView reads.
         */
        fun newInstance(word: Word, position: Int) : VocabularyReviewFragment {
            val f = VocabularyReviewFragment()
            val args = Bundle()
            args.putSerializable("word", word)
            args.putInt("position", position)
            f.arguments = args

            return f
        }
    }
}
