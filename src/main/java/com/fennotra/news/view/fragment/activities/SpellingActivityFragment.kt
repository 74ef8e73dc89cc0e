/*
 * Runs a dictation quiz: each phrase is shown with every letter replaced by an underscore, its
 * audio plays, and the learner types the letters in order. reset loads the next phrase, blanks it
 * and prepares a new MediaPlayer. The text watcher sends each keystroke to validateText, which
 * keeps a cursor in position, colors earlier letters with colorizeText, skips non-letters with
 * adjustPosition and calls gradeText at the end. gradeText records the phrase as correct or
 * incorrect and schedules reset, which ends the activity when no phrases remain.
 */
package com.fennotra.news.view.fragment.activities

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.VoxyString

class SpellingActivityFragment : VoxyActivityFragment(), View.OnTouchListener,
    MediaPlayer.OnPreparedListener {
    /**
     * Set once the player is prepared; together with playAudio it decides whether a press of play
     * starts audio now or waits for preparation.
     */
    private var audioPrepared: Boolean = false
    private var playAudio: Boolean = false
    /**
     * Set in onViewCreated but not read anywhere in this class.
     */
    private var breaker: Boolean = false
    override var position: Int = 0
    /**
     * Character count of the current phrase; typing that makes the text longer than this is
     * treated as a new letter.
     */
    private var length: Int = 0
    private var mediaPlayer: MediaPlayer? = null
    internal var textView: EditText? = null
    private var correctView: TextView? = null
    private var resourceHelper: ResourceHelper? = null
    /**
     * The answer phrase for the current question.
     */
    private var correctText: CharArray? = null
    /**
     * The displayed copy of the phrase with its letters replaced by underscores; deleting a letter
     * restores the character from here.
     */
    private lateinit var originalText: CharArray

    override val activityType = Vars.EActivityType.MISSINGWORDS

    override val wordIds: Array<String>? = null

    /**
     * Text after the previous edit, used to tell a deletion from an insertion.
     */
    private var latestText = ""

    override val fragmentName: String
        get() = "Play it by Ear" + (activity as ActivityHandler).GAName

    /**
     * Re-entrancy guard: validateText and the watcher call setText, which fires onTextChanged
     * again, and this flag makes that nested call do nothing.
     */
    var editable = true
    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            if (editable) {
                editable = false
                var str = s.toString()


                // Counting only non-underscore characters detects a deletion, for example "ab__"
                // becoming "a__" drops the count from 2 to 1.
                if (latestText.replace("_", "").length > str.replace("_", "").length) {
                    //backing
                    validateText(str, true)
                } else if (str.length > length) {
                    if (textView!!.selectionStart > 0) {
                        // Removing the typed character restores the previous text, and the cursor
                        // is put back where it was.
                        if (!Character.isLetter(str[start])) { //a typed space or other non-letter glyph is dropped
                            str = str.removeRange(start, start + 1)
                            val builder = colorizeText(SpannableStringBuilder(str))
                            textView!!.setText(builder)
                            textView!!.setSelection(start)

                        } else if(start < str.length) { //otherwise go to validate text
                            str.replaceRange(start, start+1, "")
                            validateText(str, false)
                        }

                    }

                }


                // Stored even for deletions, so the next keystroke is compared against the text as
                // it now stands.
                latestText = str
                editable = true
            }
        }

        override fun afterTextChanged(arg0: Editable) {}
    }

    private fun reset() {

        // currentQuestion is advanced below, so it counts phrases already started.
        if (currentQuestion < testStrings.size) {
            currentStartTime = System.currentTimeMillis()
            audioPrepared = false
            playAudio = false
            position = 0

            currentString = testStrings[currentQuestion]

            correctText = currentString!!.text!!.toCharArray()
            originalText = correctText!!.clone()
            length = originalText.size

            val audioUrl = resourceHelper!!.getAudioUrlForString(currentString!!)

            currentQuestion++
            latestText = ""

            // blank out every letter, leaving spaces and punctuation visible
            var redo = false
            var i = 0
            while (i < correctText!!.size) {
                // Skips spaces and punctuation; reaching the end while skipping stops the loop,
                // for example "Hi, yo" becomes "__, __".
                while (!Character.isLetter(originalText[i])) {
                    i++
                    if (i >= originalText.size) {
                        redo = true
                        break
                    }
                }
                if (redo) {
                    break
                }
                originalText[i] = '_'
                i++
            }

            // The Runnable runs at once on the calling thread; any exception from setup is
            // swallowed.
            Runnable {
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer!!.release()
                        mediaPlayer = null
                    }
                    mediaPlayer = MediaPlayer()

                    mediaPlayer!!.reset()
                    audioPrepared = false
                    mediaPlayer!!.setDataSource(audioUrl)
                    mediaPlayer!!.prepareAsync()

                    // setupMp3Player runs next and replaces this listener, so playback starts on
                    // preparation only once play has set playAudio.
                    mediaPlayer!!.setOnPreparedListener(this@SpellingActivityFragment)

                } catch (e: Exception) {
                }
            }.run()
            setupMp3Player()

            textView?.let { tv ->
                tv.removeTextChangedListener(watcher)
                // The watcher is detached while the blanked phrase is set, so the new text is not
                // taken as typing.
                tv.setText(String(originalText), TextView.BufferType.SPANNABLE)
                tv.addTextChangedListener(watcher)
                tv.requestFocus()
                tv.setSelection(0)
            }

            correctView?.let { cv ->
                cv.visibility = View.INVISIBLE
                // The answer is loaded here while hidden; gradeText reveals it after a wrong
                // attempt.
                cv.text = String(correctText!!)
            }

            // With 4 phrases, the first question gives (1-1)/4*100 = 0 and the last gives 75.
            val progress = ((currentQuestion - 1).toDouble() / testStrings.size * 100).toInt()
            setProgress(progress)
        } else {
            (activity as ActivityHandler).finishCurrentActivity(correctKeys, incorrectKeys, activityType)
        }
    }

    override fun onStop() {
        super.onStop()

        // Hides the soft keyboard that the showKeyboard button may have forced open.
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(textView!!.windowToken, 0)

    }

    override fun onDestroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
    }

    override fun getActivityView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.lesson_phrasebook, container, false)
        val listener = object : View.OnClickListener {

            override fun onClick(view: View) {

                // If the player is not prepared yet, playAudio makes the onPrepared listener start
                // it later.
                if (view.id == R.id.playButton) {
                    playAudio = true
                    try {
                        if (audioPrepared) {
                            mediaPlayer!!.start()
                        } else {
                            mediaPlayer!!.prepareAsync()
                        }
                    } catch (e: Exception) {
                    }

                } else {
                    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(textView, InputMethodManager.SHOW_FORCED)
                }
            }
        }

        val ctrl = view.findViewById<View>(R.id.quizText)
        // Returning true from onTouch consumes touches on the quiz text, so taps cannot move the
        // cursor away from position.
        ctrl.setOnTouchListener(this)

        view.findViewById<View>(R.id.playButton).setOnClickListener(listener)
        view.findViewById<View>(R.id.showKeyboard).setOnClickListener(listener)

        return view
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With retainInstance set, the strings survive a configuration change and the quiz does
        // not restart.
        if (testStrings.size == 0) {
            testStrings = getStrings(false)
            reset()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the "resId" argument that newInstance stores.
        resourceHelper = ResourceHelper(arguments!!.getString("resId")!!)
        retainInstance = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        textView = view.findViewById<View>(R.id.quizText) as EditText
        textView!!.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        correctView = view.findViewById<View>(R.id.debugText) as TextView
        correctView!!.visibility = View.INVISIBLE
        breaker = false

        val keyListener = object : View.OnKeyListener {
            override fun onKey(view: View, i: Int, keyEvent: KeyEvent): Boolean {
                return false
            }
        }
        view.findViewById<View>(R.id.quizText).requestFocus()
        (view.findViewById<View>(R.id.quizText) as EditText).addTextChangedListener(watcher)
    }


    /**
     * On typing, position moves forward and the first underscore is removed, so the new letter
     * takes the blank's place and the length returns to length: "__" typed with h becomes "h__",
     * then "h_" with position 1. On deleting, the blank from originalText is put back before
     * position and position moves back.
     */
    fun validateText(text: String, deleting: Boolean) {
        var str: SpannableStringBuilder? = null

        if(correctText == null) {
            correctText = currentString!!.text!!.toCharArray()
        }

        if (position < correctText!!.size) {


            if (deleting) {
                str = SpannableStringBuilder(text)

                editable = false
                try {
                    // When position is 0 the index -1 throws and the method returns without
                    // redrawing.
                    str.insert(position - 1, originalText[position - 1].toString())
                    if (position > 1) {
                        // If the restored character is a space, position steps back over it too,
                        // and that slot is rewritten from originalText.
                        if(str[position-1] == ' ') {
                            --position
                            str.replace(position-1, position, originalText[position-1].toString())
                        }
                    }
                    --position
                } catch (e: Exception) {
                    return
                }

            } else {
                ++position
                str = SpannableStringBuilder(text.replaceFirst("_", ""))
            }



            colorizeText(str)

            if(!deleting) {
                if(position < correctText!!.size) {
                    // Moves the cursor past a single space so the next keystroke fills the next
                    // word.
                    if(str[position] == ' ') {
                        ++position
                    }
                }
            }
        }
        if (str == null) {
            str = SpannableStringBuilder(text)
        }


        adjustPosition(str, deleting)
        // The underline marks the slot the next letter will fill; it is skipped once position is
        // past the last character.
        if (position < 0 || length <= position) {
        } else {
            str.setSpan(UnderlineSpan(), position, position + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        textView!!.setText(str)
        if (position < textView!!.text.length && position >= 0) {
            textView!!.setSelection(position)
        }

        // Reaching the end of the phrase finishes the question.
        if (position >= correctText!!.size) {
            gradeText(str)
        }
    }

    override fun onTouch(arg0: View, arg1: MotionEvent): Boolean {
        return true
    }

    /**
     * colors every letter before the current position as correct or incorrect
     */
    private fun colorizeText(str: SpannableStringBuilder): SpannableStringBuilder {
        // The comparison ignores case, so "H" in the place of "h" counts as correct.
        for (i in 0 until position) {
            if (str[i].toString().compareTo(correctText!![i].toString(), ignoreCase = true) == 0) {
                str.setSpan(ForegroundColorSpan(resources.getColor(R.color.btn_correct_default)), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                str.setSpan(ForegroundColorSpan(resources.getColor(R.color.btn_incorrect_default)), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        return str
    }

    private fun adjustPosition(str: Spannable, deleting: Boolean) {
        var j = position

        // While the answer character at position is not a letter, it is colored correct and
        // position moves forward when typing or back when deleting; j stays between 1 and
        // length-1.
        while (j in 1 until length) {
            if (Character.isLetter(correctText!![position])) {
                break
            }

            str.setSpan(ForegroundColorSpan(resources.getColor(R.color.btn_correct_default)), j, j + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            position = if (deleting) position - 1 else position + 1
            if (deleting) --j else ++j
        }
    }

    private fun gradeText(str: SpannableStringBuilder) {
        textView!!.clearFocus()

        val text = str.toString()

        // The whole text is compared ignoring case, so any wrong letter marks the phrase
        // incorrect.
        val equals = text.equals(String(correctText!!), ignoreCase = true)
        val now = System.currentTimeMillis()
        currentString!!.setTiming(currentStartTime, now)

        if (!equals) {
            incorrectKeys.add(currentString!!)
            val context = correctView!!.context
            correctView!!.startAnimation(AnimationUtils.loadAnimation(context.applicationContext, R.anim.fadeinslow))
            correctView!!.visibility = View.VISIBLE
        } else {
            correctKeys.add(currentString!!)
        }
        // The 800 ms delay leaves the colored result on screen before the next phrase; exceptions
        // from reset are swallowed.
        Handler().postDelayed({
            try {
                reset()
            } catch (e: Exception) {

            }
        }, 800)
    }

    private fun setupMp3Player() {
        val onPrepared = object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                if (playAudio) {
                    player.start()
                }
                audioPrepared = true
            }
        }
        val onError = object : MediaPlayer.OnErrorListener {

            override fun onError(arg0: MediaPlayer, arg1: Int, arg2: Int): Boolean {
                // Returning false means MediaPlayer treats the error as unhandled.
                return false
            }
        }

        mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer!!.setOnPreparedListener(onPrepared)
        mediaPlayer!!.setOnErrorListener(onError)
    }

    override fun getActivityDescription(context: Context): String {
        return context.getString(R.string.activity_wordblanks_description)
    }

    /**
     * Starts playback as soon as preparation ends; reset sets this listener only until
     * setupMp3Player replaces it.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    companion object {

        /**
         * Stores resId in the arguments bundle, where onCreate reads it to build the
         * ResourceHelper.
         */
        fun newInstance(resId: String): SpellingActivityFragment {
            val args = Bundle()
            val frag = SpellingActivityFragment()
            args.putString("resId", resId)
            frag.arguments = args
            return frag
        }
    }
}
