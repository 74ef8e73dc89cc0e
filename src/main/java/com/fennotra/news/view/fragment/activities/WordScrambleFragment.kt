/*
 * Runs a spelling exercise over a list of test strings. Each round shows the body sentence
 * containing the current word with the word masked, one blank per character of the word, a
 * shuffled grid of letter buttons, and plays the word's audio once it is prepared. nextQuestion
 * builds each round using getContextForKeyword, addBlankView and computeBuckets.
 * handleScrambleClick checks each tap against the tag of the blank at currentStringIndex, and
 * nextStringIndex moves the focus along. Reaching strikeCount wrong taps reveals the letter and
 * marks the word incorrect; a missed word is shown in red for 1.5 seconds before the next round,
 * and after the last string both key lists go to the host activity.
 */
package com.fennotra.news.view.fragment.activities

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.VoxyString

import java.util.Collections
import java.util.Random

class WordScrambleFragment : VoxyActivityFragment(), View.OnClickListener, MediaPlayer.OnPreparedListener {
    /**
     * Letter buttons of the current round, cleared and refilled by nextQuestion;
     * disableCorrectButton searches them.
     */
    private val buttons: MutableList<Button>
    /**
     * Maps each character position of the trimmed word to its blank; the tag holds the expected
     * character and the text holds what is currently shown.
     */
    private var views: HashMap<Int, TextView>? = null
    /**
     * Together with currentTextView, remembers the wrongly tapped button and the hidden blank, so
     * the next tap can undo the strike display.
     */
    private var strikeView: Button? = null

    private var currentTextView: TextView? = null
    private var rowWrapper: LinearLayout? = null

    /**
     * Index of the next test string; it is incremented at the end of nextQuestion, so it also
     * counts finished rounds for the progress value.
     */
    private var currentIndex: Int = 0
    /**
     * Position in views of the blank currently being filled.
     */
    private var currentStringIndex = 0

    /**
     * Letter buttons per row, derived from the screen width in dp in onActivityCreated.
     */
    private var maxRowSize: Int = 0
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only in onPrepared; onClick replays audio only while this is true.
     */
    private var isAudioPrepared = false

    override val fragmentName: String
        get() = "Spellbreaker" + (activity as ActivityHandler).GAName

    override val wordIds: Array<String>?
        get() = null

    private var resourceHelper: ResourceHelper? = null

    /**
     * Delays the move to the next round while a missed word is shown.
     */
    internal var mHandler: Handler = Handler()

    init {
        this.buttons = ArrayList()
    }

    override val activityType: Vars.EActivityType get() {
        return Vars.EActivityType.WORDSCRAMBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // resId is put there by newInstance; the !! calls throw if the fragment was created
        // without it.
        val resId = arguments!!.getString("resId")
        resourceHelper = ResourceHelper(resId!!)
    }

    override fun getActivityView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.word_scramble, container, false)

        rowWrapper = rootView.findViewById(R.id.rowWrapper)

        rootView.findViewById<View>(R.id.audioButton).setOnClickListener(this)

        return rootView
    }

    override fun onClick(v: View) {
        if (v.id == R.id.audioButton) {
            // Play audio word
            if (isAudioPrepared && mediaPlayer != null) {
                try {
                    mediaPlayer!!.start()
                } catch (e: Exception) {
                }

            }

            return
        }

        // The only other views given this listener are the letter buttons built in nextQuestion.
        handleScrambleClick(v as Button)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        testStrings = getStrings(false)

        val dm = context!!.resources.displayMetrics

        // For example, a 360 dp wide screen gives 360 / 70 = 5 buttons per row.
        maxRowSize = (dm.widthPixels / dm.density / 70).toInt()

        nextQuestion(true)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Errors during teardown are swallowed so that destroy still completes.
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.release()
                mediaPlayer!!.reset()
                mediaPlayer = null
            } catch (e: Exception) {
            }

        }
    }

    private fun handleScrambleClick(v: Button) {
        // Undo the previous strike display first: restore the button's color, show the blank again
        // and hide its strike image.
        if (strikeView != null) {
            strikeView!!.setTextColor(resources.getColor(android.R.color.white))
            strikeView = null
            currentTextView!!.visibility = View.VISIBLE
            var parent = currentTextView!!.parent as LinearLayout
            parent.findViewById<View>(R.id.strikeImage).visibility = View.GONE
        }

        // Each button holds one letter, so its first character is the guess.
        val c = v.text[0]

        val tv = views!![currentStringIndex]

        if (tv!!.tag == c.toString()) {
            strikes = 0

            v.isEnabled = false

            tv.text = c.toString()

            // When no blanks remain the word is finished; it counts as correct only if an earlier
            // strike-out has not already put it in incorrectKeys.
            if (!nextStringIndex()) {
                if (currentString == null || !incorrectKeys.contains(currentString!!)) {
                    correctKeys.add(currentString!!)
                }

                nextQuestion(false)
            }

        } else {
            strikes++
            if (strikes >= strikeCount) {
                strikes = 0
                // Only the first enabled matching button is disabled, so a repeated letter keeps
                // its other buttons usable.
                disableCorrectButton(tv.tag.toString())

                incorrectKeys.add(currentString!!)

                // nextStringIndex resets tv's parent to the inactive background, so the red
                // background below has to be set after this call. If this was the last blank,
                // nextQuestion(false) starts the red review of the word.
                if (!nextStringIndex()) {
                    nextQuestion(false)
                }

                tv.text = tv.tag.toString()
                tv.setTextColor(resources.getColor(android.R.color.white))
                var parent: LinearLayout = tv.parent as LinearLayout
                parent.setBackgroundColor(resources.getColor(R.color.btn_incorrect_default))

            } else {
                // Below strikeCount the blank is replaced by its strike image until the next tap.
                tv.visibility = View.GONE

                currentTextView = tv

                var parent = currentTextView!!.parent as LinearLayout
                parent.findViewById<View>(R.id.strikeImage).visibility = View.VISIBLE

                v.setTextColor(v.resources.getColor(R.color.btn_incorrect_default))
                strikeView = v
            }
        }
    }

    private fun disableCorrectButton(c: String) {
        for (b in buttons) {
            if (b.isEnabled && b.text.toString() == c) {
                b.isEnabled = false
                break
            }
        }
    }

    /**
     * Returns false once past the last blank; otherwise it skips space positions and focuses the
     * next letter. The trimmed word never ends in a space, so the skip loop stays inside the map.
     */
    private fun nextStringIndex(): Boolean {
        var parent: LinearLayout = views!![currentStringIndex]!!.parent as LinearLayout
        parent.setBackgroundResource(R.drawable.scramblekeyword_inactive)

        currentStringIndex++

        if (currentStringIndex == views!!.size) {
            return false
        } else {
            while (views!![currentStringIndex]?.tag.toString() == " ") {
                currentStringIndex++
            }
        }

        parent = views!![currentStringIndex]!!.parent as LinearLayout
        parent.setBackgroundResource(R.drawable.hotspot_focused)

        return true
    }

    override fun getActivityDescription(context: Context): String {
        return context.getString(R.string.activity_wordscramble_description)
    }

    private fun nextQuestion(skipAnswerReview: Boolean) {
        // Progress is the share of finished rounds; for example, 2 of 8 gives 25.
        setProgress((currentIndex.toDouble() / testStrings.size.toDouble() * 100).toInt())

        // A missed word is first shown in red, and the round then returns through
        // nextQuestionRunnable with skipAnswerReview true, so the review happens only once.
        if (!skipAnswerReview && currentString != null && incorrectKeys.contains(currentString!!)) {
            // Highlight answer
            highlightCurrentString(false)

            // Removing any pending call first keeps at most one delayed call queued.
            mHandler.removeCallbacks(nextQuestionRunnable)
            mHandler.postDelayed(nextQuestionRunnable, 1500L)

            return
        }

        buttons.clear()
        strikeView = null

        if (currentIndex == testStrings.size) {
            (activity as ActivityHandler).finishCurrentActivity(correctKeys, incorrectKeys, activityType)
            return
        }

        val audioButton = view!!.findViewById<View>(R.id.audioButton)
        // Stays disabled until onPrepared runs; if setting the data source fails, it stays off for
        // the whole round.
        audioButton.isEnabled = false

        currentStringIndex = 0

        currentString = testStrings[currentIndex]

        val ssb = SpannableStringBuilder(getContextForKeyword(currentString!!.text))

        // The previous round's player is dropped before a new one is created; exceptions are
        // ignored.
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.release()
                mediaPlayer!!.reset()
            } catch (e: Exception) {
            }

            mediaPlayer = null
        }

        isAudioPrepared = false
        mediaPlayer = MediaPlayer()
        try {
            mediaPlayer!!.setDataSource(resourceHelper!!.getAudioUrlForString(currentString!!))
            mediaPlayer!!.setOnPreparedListener(this)
            mediaPlayer!!.prepareAsync()
        } catch (e: Exception) {
        }


        val context = view!!.findViewById<TextView>(R.id.context_tv)
        context.text = ssb

        // Masks the word inside the sentence with gray on gray.
        highlightCurrentString(true)

        // The buttons get only the non-space characters, while addBlankView keeps interior spaces
        // as gaps.
        val currentText = currentString!!.text!!.replace(" ", "")

        addBlankView()

        val buckets = computeBuckets(currentText)

        rowWrapper!!.removeAllViews()

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        for (row in buckets) {
            // Inflates one button row layout per bucket; the loop below fills each row's buttons
            // in order from its bucket.
            inflater.inflate(R.layout.scramble_word, rowWrapper)
        }

        var r = 0
        for (bucketRow in buckets) {
            var c = 0
            for (key in bucketRow) {
                val rowLayout = rowWrapper!!.getChildAt(r) as LinearLayout
                val scrambleButton = rowLayout.getChildAt(c) as Button
                scrambleButton.text = key.toString()
                scrambleButton.visibility = View.VISIBLE
                scrambleButton.setOnClickListener(this)

                buttons.add(scrambleButton)

                c++
            }

            r++
        }

        currentIndex++
    }

    /**
     * The isVisible check keeps a delayed call from rebuilding views after the fragment has left
     * the screen.
     */
    private val nextQuestionRunnable = Runnable { if (isVisible) nextQuestion(true) }

    /**
     * Compares in lowercase but returns the matching sentence in its original case. The body is
     * split after ., ! or ? followed by whitespace, so each sentence keeps its punctuation; an
     * empty string is returned when no sentence matches.
     */
    private fun getContextForKeyword(keyword: String?): String {
        val key = keyword!!.toLowerCase()
        val bodyText = resourceHelper!!.body.toLowerCase()

        if (VoxyActivityFragment.getIndexForKeyword(StringBuilder(bodyText), key) < 0) {
            return ""
        }

        for (s in resourceHelper!!.body.split("(?<=[.!?])\\s+".toRegex()).dropLastWhile({ it.isEmpty() })) {
            val sb = StringBuilder(s.toLowerCase())

            if (VoxyActivityFragment.getIndexForKeyword(sb, key) > -1) {
                return s
            }
        }

        return ""
    }

    /**
     * With isBlank the word is masked gray on gray, otherwise it is revealed white on the
     * incorrect color. If the word is not found, a non-fatal exception is logged and the text is
     * set without spans.
     */
    private fun highlightCurrentString(isBlank: Boolean) {
        val textView = view!!.findViewById<TextView>(R.id.context_tv)
        val text = textView.text.toString()
        val sb = StringBuilder(text.toLowerCase())
        val index = VoxyActivityFragment.getIndexForKeyword(sb, currentString!!.text!!.toLowerCase())

        val s = SpannableString(text)

        if (index == -1) {
            val ex = RuntimeException("No substring '" + currentString!!.text + "' in " + text)
            Crashlytics.logException(ex)

        } else if (isBlank) {
            var color: Int = resources.getColor(R.color.gray_dark)
            var bgC = BackgroundColorSpan(color)
            s.setSpan(bgC, index, index + currentString!!.text!!.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            color = resources.getColor(R.color.gray_medium)
            var fgC = ForegroundColorSpan(color)
            s.setSpan(fgC, index, index + currentString!!.text!!.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        } else {
            var color: Int = resources.getColor(R.color.btn_incorrect_default)
            var bgC = BackgroundColorSpan(color)
            s.setSpan(bgC, index, index + currentString!!.text!!.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            color = resources.getColor(android.R.color.white)
            var fgC = ForegroundColorSpan(color)
            s.setSpan(fgC, index, index + currentString!!.text!!.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }

        view!!.findViewById<TextView>(R.id.context_tv).text = s
    }

    private fun addBlankView() {
        currentStringIndex = 0

        if (views == null) {
            views = HashMap<Int, TextView>()
        } else {
            views!!.clear()
        }
        val rowWrapper = view!!.findViewById<LinearLayout>(R.id.blanksWrapper)
        rowWrapper.removeAllViews()

        val text = currentString!!.text!!
        var startIndex = 0
        var endIndex = text.length - 1
        var foundKeyword = false
        // Two-pointer trim of characters with codes up to 32: "  ice cream " gives start 2 and end
        // 10, so cs is "ice cream".
        while (startIndex <= endIndex) {
            var check: Char = if (foundKeyword) text[endIndex] else text[startIndex]
            if (!foundKeyword && check <= 32.toChar()) {
                // skip leading whitespace
                startIndex++
            } else if (!foundKeyword) {
                // found the beginning index of the string
                foundKeyword = true
            } else if (check <= 32.toChar()) {
                // skip trailing whitespace
                endIndex--
            } else {
                // found the end index of the string
                break
            }
        }
        val cs = text.subSequence(startIndex, endIndex + 1).toString().toCharArray()

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Six rows are inflated; a row is made visible only when a character reaches it.
        for (i in 0..5) {
            inflater.inflate(R.layout.scramble_row, rowWrapper)
        }

        var numHiddenCharacters = -1
        val dm = context!!.resources.displayMetrics
        // Column limit in cells; a 360 dp screen gives 360 / 45 = 8.
        var maxColSize: Int = (dm.widthPixels / dm.density / 45).toInt()

        // On easy difficulty, 30% of positions show their letter from the start (10 characters
        // give 3); otherwise the value stays -1 and no position is chosen.
        if (difficulty == "easy") {
            numHiddenCharacters = (0.3 * cs.size).toInt()
        }

        val hiddenCharIndices = ArrayList<Int>()
        val rand = Random()
        while (numHiddenCharacters > 0 && hiddenCharIndices.size < numHiddenCharacters) {
            val index = rand.nextInt(cs.size)

            if (!hiddenCharIndices.contains(index)) {
                hiddenCharIndices.add(index)
            }
        }

        // Narrows the rows when the last row would be short: 720 dp gives maxColSize 16 and
        // maxRowSize 10, and 17 characters leave remainder 1 < 2, so maxColSize becomes 17 / 2 =
        // 8.
        if (cs.size % maxColSize < maxRowSize / 4 && cs.size % maxColSize != 0) {
            maxColSize = cs.size / (cs.size / maxColSize + 1)
        }

        var rowIndex = 0
        var colIndex = 0
        for (i in cs.indices) {
            val c = cs[i]

            // Rows wrap only after index maxColSize, so each row holds maxColSize + 1 cells.
            if (colIndex > maxColSize) {
                rowIndex++
                colIndex = 0
            }

            rowWrapper.getChildAt(rowIndex).visibility = View.VISIBLE

            val rowLayout = rowWrapper.getChildAt(rowIndex) as LinearLayout

            val fillTextView = rowLayout.getChildAt(colIndex).findViewById<TextView>(R.id.letter)
            fillTextView.tag = c.toString()
            if (hiddenCharIndices.contains(i)) {
                fillTextView.text = c.toString()
            } else {
                fillTextView.text = " "
            }

            views!![i] = fillTextView

            // nextSpace - i cells are needed for the space plus the next word. With maxColSize 8,
            // a space at i = 3 in column 3 and the next space at 9 gives 9 - 3 + 3 = 9, which is
            // not over 9, so the space becomes an invisible gap. If it were over, colIndex jumps
            // past the limit and the next word starts a new row.
            if (c == ' ') {
                val nextSpace = String(cs).indexOf(' ', i + 1).let { if (it < 0) cs.size else it }
                if (nextSpace - i + colIndex > maxColSize + 1) {
                    colIndex = maxColSize + 1
                } else {
                    val parent = fillTextView.parent as LinearLayout
                    parent.visibility = View.INVISIBLE
                }
            } else {
                val parent = fillTextView.parent as LinearLayout
                parent.visibility = View.VISIBLE
            }
            colIndex++

            if (i == 0) {
                var parent = fillTextView.parent as LinearLayout
                parent.setBackgroundResource(R.drawable.hotspot_focused)
            }
        }
    }

    /**
     * Shuffles the letters into rows of equal size except the last. With maxRowSize 10, 21 letters
     * leave remainder 1 < 2, so rows hold 21 / 3 = 7 letters each instead of 10, 10 and 1.
     */
    private fun computeBuckets(currentText: String): ArrayList<ArrayList<Char>> {
        val buckets = ArrayList<ArrayList<Char>>()

        var keys = ArrayList<Char>()
        for (c in currentText.toCharArray()) {
            keys.add(c)
        }

        Collections.shuffle(keys)

        var numBuckets: Int

        if (keys.size % maxRowSize < maxRowSize / 4 && keys.size % maxRowSize != 0) {
            numBuckets = keys.size / (keys.size / maxRowSize + 1)
        } else {
            numBuckets = maxRowSize
        }

        for (key in keys) {
            if (buckets.size == 0 || buckets[buckets.size - 1].size >= numBuckets) {
                buckets.add(ArrayList<Char>())
            }
            buckets[buckets.size - 1].add(key)
        }
        return buckets
    }

    override fun onPrepared(mp: MediaPlayer) {
        // If the fragment is not visible the word is not played, and isAudioPrepared stays false.
        if (!isVisible) {
            return
        }

        val audioButton = view!!.findViewById<View>(R.id.audioButton)
        audioButton.isEnabled = true

        mp.start()
        isAudioPrepared = true
    }

    companion object {
        /**
         * Stores resId in the arguments, where onCreate reads it to build the ResourceHelper.
         */
        fun newInstance(resId: String): WordScrambleFragment {
            val bundle = Bundle()
            val f = WordScrambleFragment()
            bundle.putString("resId", resId)

            f.arguments = bundle

            return f
        }
    }
}
