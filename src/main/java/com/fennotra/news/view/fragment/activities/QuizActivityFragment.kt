/*
 * Runs a vocabulary quiz inside the host's activity flow. onActivityCreated picks the words once,
 * and next() then walks them by the index currentQuestion. For each word it builds a Quiz with
 * buildQuiz and shows it as buttons with showQuiz. Taps go to onAnswer, which records the word in
 * correctKeys or incorrectKeys and, after NEXT_DELAY, posts next() again through the main-thread
 * handler; the enabled flag blocks taps between a final answer and the next question. Once the
 * index passes the last word, next() hands both key lists to the host's finishCurrentActivity.
 */
package com.fennotra.news.view.fragment.activities

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.Quiz
import com.fennotra.news.model.VoxyString

/**
 * Vocabulary quiz: each word of the lesson is shown with its meaning among the meanings of other
 * words (or its distractors), and the learner picks the right one. A wrong pick is marked and may
 * be retried until the strikes run out; then the right meaning is shown and the word counts as
 * missed. After the last word the result goes to the host like the other activities.
 */
class QuizActivityFragment : VoxyActivityFragment() {

    private var resourceHelper: ResourceHelper? = null
    private var quiz: Quiz? = null
    private var wordText: TextView? = null
    private var answersContainer: LinearLayout? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Gate for taps: set only once a question is shown, cleared on each tap, and set again only
     * after a wrong pick that still has tries left.
     */
    private var enabled = false

    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable, so removeCallbacks can drop a pending advance before a new one is
     * posted or when the view goes away.
     */
    private val nextRunnable = Runnable { next() }

    /**
     * The name is the fixed quiz label plus the host's GAName, or the label alone when the host is
     * not an ActivityHandler.
     */
    override val fragmentName: String
        get() = "Vocabulary Quiz" + ((activity as? ActivityHandler)?.GAName ?: "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the resource id that newInstance put in under the same key; every later audio
        // lookup and distractor search goes through this helper.
        resourceHelper = ResourceHelper(arguments!!.getString("resId")!!)
    }

    override fun getActivityView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.quiz_activity, container, false)
        wordText = view.findViewById(R.id.quiz_word)
        answersContainer = view.findViewById(R.id.quiz_answers)
        view.findViewById<View>(R.id.quiz_play).setOnClickListener { playWord() }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (testStrings.isEmpty()) {
            // Only words with a meaning can be asked.
            testStrings = getStrings(true)
            next()
        } else if (currentString != null) {
            // Back after a rotation: the question shown before is asked again.
            quiz = buildQuiz(currentString!!)
            showQuiz()
            enabled = true
        } else {
            next()
        }
    }

    private fun next() {
        // A delayed call can land after the view is gone; nothing is shown or reported then.
        if (view == null) return
        if (currentQuestion >= testStrings.size) {
            (activity as ActivityHandler).finishCurrentActivity(correctKeys, incorrectKeys, activityType)
            return
        }
        // Share of the words already asked, e.g. the 3rd of 10 gives 20.
        setProgress((currentQuestion.toDouble() / testStrings.size * 100).toInt())

        // Timing and strikes are per word: both restart here and are read back by onAnswer.
        currentStartTime = System.currentTimeMillis()
        strikes = 0
        val string = testStrings[currentQuestion]
        currentString = string
        quiz = buildQuiz(string)
        showQuiz()
        // The index moves past the word only after it is shown, so on return from a rotation
        // currentString is still the word on screen and it is not counted twice.
        currentQuestion++
        enabled = true
    }

    /**
     * The word is the question, its definition the right answer, and the definitions of other
     * words of the lesson the wrong ones; where those run short (a unit test's question has one
     * word), the word's own distractors fill in.
     */
    private fun buildQuiz(string: VoxyString): Quiz {
        // The number of wrong answers is held between 1 and MAX_WRONG_ANSWERS: a distractorCount
        // of 6 gives 4, and if reading it fails the default of 3 is used.
        val choices = (runCatching { distractorCount }.getOrNull() ?: DEFAULT_WRONG_ANSWERS)
                .coerceIn(1, MAX_WRONG_ANSWERS)
        val correct = string.definition ?: ""
        // These are the distractors of the word itself; if fetching them fails, only the lesson's
        // other definitions fill the list.
        val own = runCatching { getDistractors(string, testStrings, resourceHelper!!) }.getOrDefault(emptyList())
        // Other words' definitions come first in random order and the word's own distractors after
        // them, so the distractors only make the cut when the lesson has too few definitions.
        // Anything equal to the right answer or to another choice is dropped, so every button text
        // is unique.
        val wrong = allStrings
                .filter { it != string }
                .mapNotNull { it.definition }
                .filter { it.isNotEmpty() && it != correct }
                .distinct()
                .shuffled()
                .plus(own.mapNotNull { it.text }.filter { it.isNotEmpty() && it != correct })
                .distinct()
                .take(choices)
        return Quiz().apply {
            question = string.text
            this.correct = correct
            incorrect = wrong.toTypedArray()
        }
    }

    private fun showQuiz() {
        val quiz = quiz ?: return
        val container = answersContainer ?: return
        wordText?.text = quiz.question
        container.removeAllViews()
        // The right answer is added last and the whole list is shuffled, so its position changes
        // per question; with 3 wrong answers this makes 4 buttons.
        val options = (quiz.incorrect?.toList() ?: emptyList()).plus(quiz.correct ?: "").shuffled()
        for (option in options) {
            val button = Button(container.context)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.topMargin = resources.getDimensionPixelSize(R.dimen.classes_quiz_answer_spacing)
            button.layoutParams = params
            button.isAllCaps = false
            button.text = option
            button.setTextColor(ContextCompat.getColor(container.context, android.R.color.white))
            button.setBackgroundResource(R.drawable.btn_activity)
            button.setOnClickListener { onAnswer(button) }
            container.addView(button)
        }
    }

    private fun onAnswer(button: Button) {
        val quiz = quiz ?: return
        val string = currentString ?: return
        if (!enabled) return
        enabled = false
        // Strikes are counted before the check. With strikeCount 2, the first wrong tap leaves
        // strikes at 1 and the board open, and the second reaches 2 and ends the word.
        strikes++

        if (button.text.toString() == quiz.correct) {
            markAnswer(button, true)
            string.setTiming(currentStartTime, System.currentTimeMillis())
            correctKeys.add(string)
            // Any earlier pending advance is dropped first, so only one next() is ever queued.
            handler.removeCallbacks(nextRunnable)
            handler.postDelayed(nextRunnable, NEXT_DELAY)
        } else {
            markAnswer(button, false)
            // A strikeCount that is missing or below 1 means one try.
            val maxStrikes = runCatching { strikeCount }.getOrDefault(1).coerceAtLeast(1)
            if (strikes >= maxStrikes) {
                // Out of tries: the right meaning is shown and the word counts as missed.
                answersContainer?.let { container ->
                    for (i in 0 until container.childCount) {
                        val other = container.getChildAt(i) as Button
                        if (other.text.toString() == quiz.correct) markAnswer(other, true)
                    }
                }
                string.setTiming(currentStartTime, System.currentTimeMillis())
                incorrectKeys.add(string)
                handler.removeCallbacks(nextRunnable)
                handler.postDelayed(nextRunnable, NEXT_DELAY)
            } else {
                enabled = true
            }
        }
    }

    private fun markAnswer(button: Button, correct: Boolean) {
        button.setBackgroundResource(if (correct) R.drawable.btn_correct else R.drawable.btn_incorrect)
        val icon = ContextCompat.getDrawable(button.context, if (correct) R.drawable.ic_correct else R.drawable.ic_incorrect)
        // The icon goes at the end of the button, at its own intrinsic size.
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
    }

    /** Plays the pronunciation of the word asked. */
    private fun playWord() {
        val string = currentString ?: return
        val helper = resourceHelper ?: return
        try {
            val url = helper.getAudioUrlForString(string) ?: return
            // Any earlier player is released so only the latest tap plays; the new player starts
            // itself once prepareAsync finishes.
            mediaPlayer?.release()
            val player = MediaPlayer()
            mediaPlayer = player
            helper.setDataSource(player, url)
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()
        } catch (e: Exception) {
            // A failure leaves the quiz untouched; the word is simply not heard.
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        // Dropping the pending advance and the player here keeps both from outliving the view.
        handler.removeCallbacks(nextRunnable)
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroyView()
    }

    /**
     * These are the keys of all the words asked, in the order they are asked.
     */
    override val wordIds: Array<String> get() = testStrings.map { it.key }.toTypedArray()

    override val activityType: Vars.EActivityType get() = Vars.EActivityType.VOCABQUIZ

    override fun getActivityDescription(context: Context): String =
            context.getString(R.string.activity_vocabquiz_description)

    companion object {
        private const val DEFAULT_WRONG_ANSWERS = 3
        private const val MAX_WRONG_ANSWERS = 4
        private const val NEXT_DELAY = 1000L

        // The arguments carry only the resource id, which onCreate reads back.
        fun newInstance(resId: String?): QuizActivityFragment {
            val args = Bundle()
            args.putString("resId", resId)
            val fragment = QuizActivityFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
