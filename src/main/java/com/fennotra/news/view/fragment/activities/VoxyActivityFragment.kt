/*
 * Base fragment for learning activities. It wraps a subclass's own view in a shared layout with a
 * progress bar and, in test mode, a timer toolbar. It picks vocabulary strings and answer
 * distractors for the current difficulty level. Settings come from the cached activity config and
 * data from the host activity, which is cast to ActivityHandler for resourceId, difficulty,
 * correctStrings and allStrings. Progress, strikes, timer counters and the string lists survive
 * recreation through the saved-instance Bundle, with VoxyString values stored as Gson JSON.
 * onCreate restores this state before onCreateView reads mTest and progress to build the layout.
 */
package com.fennotra.news.view.fragment.activities

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.ActivityConfig
import com.fennotra.news.model.DifficultyLevel
import com.fennotra.news.model.DistractorItem
import com.fennotra.news.model.VoxyString
import com.fennotra.news.view.activity.AchievementTestActivity
import com.fennotra.news.view.fragment.VoxyFragment

import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date

abstract class VoxyActivityFragment : VoxyFragment() {

    /**
     * Run flag for the timer loop, checked on each tick. The play/pause button and
     * resumeFromParent flip it, startActivityTimer sets it, and the timer thread clears it when
     * the minute counter hits its cap.
     */
    private var continueThread: Boolean = false
    protected open var position: Int = 0

    /**
     * Elapsed time shown by the timer, advanced only on the background timer thread; seconds wrap
     * at 60 into minuteCounter.
     */
    var secondCounter: Int = 0
    var minuteCounter: Int = 0
    /**
     * Zero means the timer has never started; startActivityTimer sets it only once, so a value
     * restored from the Bundle is kept across restarts.
     */
    var currentStartTime: Long = 0

    protected var currentQuestion = 0
    /**
     * Last value given to setProgress, kept even when no bar exists yet, so addProgressBar and
     * onSaveInstanceState can reapply it.
     */
    private var progress = 0

    protected var progressBar: ProgressBar? = null
    protected open var currentString: VoxyString? = null
    protected var strikes = 0

    private var timerWrapper: View? = null

    /**
     * Latest timer thread. Each older thread sees it is no longer this reference and ends its loop
     * at its next check.
     */
    private var timerThread: Thread? = null

    /**
     * When true, onCreateView adds the timer toolbar, and pausing asks AchievementTestActivity to
     * show its pause screen instead of swapping the button icon.
     */
    var mTest = false

    ///<summary> Specifies whether the content can modify the progress </summary>
    var letChildrenControl = true

    /**
     * These three lists go into the Bundle as arrays of JSON strings and are appended back in
     * restoreState.
     */
    protected var testStrings: ArrayList<VoxyString> = ArrayList()
    var correctKeys: ArrayList<VoxyString> = ArrayList()
    var incorrectKeys: ArrayList<VoxyString> = ArrayList()

    protected var incorrectIds: ArrayList<Int> = ArrayList()

    protected var questionText: String? = ""
    protected var answerStrings: java.util.ArrayList<String>? = ArrayList()

    /**
     * Null while detached; callers apply !! to it, so they throw unless the fragment is attached.
     */
    private val resourceId: String?
        get() = if (activity != null) (activity as ActivityHandler).resourceId else null

    abstract val wordIds: Array<String>?

    abstract val activityType: Vars.EActivityType

    abstract fun getActivityView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    abstract fun getActivityDescription(context: Context): String

    val activityConfig: ActivityConfig?
        get() {
            val config = AppController.get().cacheManager.activityConfig

            // Several types share one config entry: BUBBLEGAME and BUBBLEGAMEDEF both use
            // bubblegame. Any type not listed, for example one added to EActivityType later, falls
            // through to imagetagger.
            when (activityType) {
                Vars.EActivityType.WORDMATCH ->
                    return config.wordmatch
                Vars.EActivityType.VOCABQUIZ ->
                    return config.flashcard
                Vars.EActivityType.VOXYTALKY ->
                    return config.quizzes
                Vars.EActivityType.MISSINGWORDS ->
                    return config.missingwords
                Vars.EActivityType.READING_COMPREHENSION ->
                    return config.quiz
                Vars.EActivityType.MEMORYGAME ->
                    return config.memorygame
                Vars.EActivityType.SENTENCE_MIX ->
                    return config.sentencejumble
                Vars.EActivityType.WORDSCRAMBLE ->
                    return config.wordscramble
                Vars.EActivityType.BUBBLEGAME ->
                    return config.bubblegame
                Vars.EActivityType.LISTENINGCOMP ->
                    return config.listeningcomprehension
                Vars.EActivityType.AUDIO_MATCH ->
                    return config.audiowordmatch
                Vars.EActivityType.BUBBLEGAMEDEF ->
                    return config.bubblegame
                Vars.EActivityType.TIMESTAMPQUIZ_ADVANCED ->
                    return config.timestampquizAdvanced
                else -> return config.imagetagger
            }
        }

    /**
     * Needs the fragment attached to a host that implements ActivityHandler, like the other
     * getters that cast activity.
     */
    val difficulty: String
        get() = (activity as ActivityHandler).difficulty

    /**
     * Throws if the cache has no config for this activity type, because of the !! on
     * activityConfig.
     */
    val difficultyLevel: DifficultyLevel
        get() = activityConfig!!.difficultyLevels.getMerged(difficulty)

    private val correctStrings: ArrayList<String>
        get() = (activity as ActivityHandler).correctStrings

    val allStrings:  List<VoxyString>
        get() = (activity as ActivityHandler).allStrings


    /**
     * Same list as allStrings; getDistractors copies it before shuffling, so the host's order is
     * left alone.
     */
    private val allPossibleDistractors : List<VoxyString>
        get() = (activity as ActivityHandler).allStrings


    /**
     * Like getStrings, but filtered by the part-of-speech list that the difficulty level defines.
     */
    val stringsForPos: ArrayList<VoxyString>
        get() = getStrings(difficultyLevel.stringsToShow, false, difficultyLevel.stringPOSCriteria)

    private val distractorTypes: Array<String>?
        get() = difficultyLevel.distractorCriteria

    /**
     * One distractor slot per criterion entry, so a level listing three criteria asks for three
     * distractors; throws if the level defines no criteria.
     */
    val distractorCount: Int
        get() = distractorTypes!!.size

    val strikeCount: Int
        get() = difficultyLevel.strikes


    fun setActivityPosition(activityIndex: Int) {
        position = activityIndex
    }

    /**
     * Each key written here must match the key restoreState reads. Gson turns a null currentString
     * into the JSON text null, which reads back as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        outState.putInt("position", position)
        outState.putInt("currentQuestion", currentQuestion)
        outState.putInt("progress", progress)
        outState.putInt("strikes", strikes)
        val gson = Gson()
        outState.putBoolean("test", mTest)
        outState.putBoolean("letChildrenControl", letChildrenControl)
        outState.putString("currentString", gson.toJson(currentString, VoxyString::class.java))
        outState.putLong("currentStartTime", currentStartTime)
        outState.putIntegerArrayList("incorrectIds", incorrectIds)
        outState.putString("questionText", questionText)
        outState.putStringArrayList("answerStrings", answerStrings)
        outState.putInt("minuteCounter", minuteCounter)
        outState.putInt("secondCounter", secondCounter)
        var i = 0
        // VoxyString is not put into the Bundle directly; each item is stored as its own JSON
        // string, in list order.
        val testStringsJSON = arrayOfNulls<String>(testStrings!!.size)
        while (i < testStringsJSON.size) {
            testStringsJSON[i] = gson.toJson(testStrings!![i], VoxyString::class.java)
            i++
        }
        outState.putStringArray("testStrings", testStringsJSON)
        i = 0
        val correctKeysJson = arrayOfNulls<String>(correctKeys!!.size)
        while (i < correctKeysJson.size) {
            correctKeysJson[i] = gson.toJson(correctKeys!![i], VoxyString::class.java)
            i++
        }
        outState.putStringArray("correctKeys", correctKeysJson)
        i = 0
        val incorrectKeysJson = arrayOfNulls<String>(incorrectKeys!!.size)
        while (i < incorrectKeysJson.size) {
            incorrectKeysJson[i] = gson.toJson(incorrectKeys!![i], VoxyString::class.java)
            i++
        }
        outState.putStringArray("incorrectKeys", incorrectKeysJson)
        super.onSaveInstanceState(outState)
    }

    /**
     * Missing int keys read back as 0. The lists are appended to, not replaced, so they hold
     * exactly the saved items only when they start empty, as they do on a newly created fragment.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            minuteCounter = savedInstanceState.getInt("minuteCounter")
            secondCounter = savedInstanceState.getInt("secondCounter")
            mTest = savedInstanceState.getBoolean("test")

            letChildrenControl = savedInstanceState.getBoolean("letChildrenControl")

            position = savedInstanceState.getInt("position")
            currentQuestion = savedInstanceState.getInt("currentQuestion")
            progress = savedInstanceState.getInt("progress")
            strikes = savedInstanceState.getInt("strikes")
            val gson = Gson()
            currentString = gson.fromJson(savedInstanceState.getString("currentString"), VoxyString::class.java)
            currentStartTime = savedInstanceState.getLong("currentStartTime")

            questionText = savedInstanceState.getString("questionText")
            answerStrings = savedInstanceState.getStringArrayList("answerStrings")

            var testStrings = savedInstanceState.getStringArray("testStrings")
            if (testStrings != null) {
                for (s in testStrings) {
                    this.testStrings!!.add(gson.fromJson(s, VoxyString::class.java))
                }
            }


            testStrings = savedInstanceState.getStringArray("correctKeys")
            if (testStrings != null) {
                for (s in testStrings) {
                    correctKeys!!.add(gson.fromJson(s, VoxyString::class.java))
                }
            }

            testStrings = savedInstanceState.getStringArray("incorrectKeys")
            if (testStrings != null) {
                for (s in testStrings) {
                    incorrectKeys!!.add(gson.fromJson(s, VoxyString::class.java))
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The screen title comes from the resource this activity belongs to; throws if the host
        // gives no resourceId.
        activity!!.title = ResourceHelper(resourceId!!).title

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring here, before onCreateView, lets the rebuilt view see the saved mTest, position
        // and progress.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        }

    }

    /**
     * The bar first jumps to the activity position, then animates to the saved progress. With
     * position 2 and progress 5, it shows 2 and then slides to 5.
     */
    private fun addProgressBar(view: View) {
        progressBar = view.findViewById(R.id.activity_progress)
        progressBar!!.progress = position
        progressBar!!.visibility = View.VISIBLE
        setProgressFromParent(progress)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_layout, container, false)
        if (mTest) {
            // The timer toolbar is only built in test mode.
            addTimer(view)
        }


        addProgressBar(view)

        val subView = getActivityView(inflater, container, savedInstanceState)

        val layout = view.findViewById(R.id.activityLayoutContainer) as RelativeLayout
        // Index 0 puts the subclass view first in the container, so sibling views declared in
        // activity_layout draw on top of it.
        layout.addView(subView, 0)
        return view
    }


    /**
     * Inflates the timer toolbar, gives both timer buttons one click listener, and inserts the
     * toolbar at the top of the root layout.
     */
    private fun addTimer(view: View) {

        // onCreateView calls this only when mTest is true, so from there the test layout is the
        // one used.
        val layoutId = if (mTest) R.layout.activity_timer_test else R.layout.activity_timer

        val inflater = view.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val toolbarLayout = inflater.inflate(layoutId, null, false)

        // 48 dp converted to pixels for the current screen, for example 96 px at density 2.0.
        val toolbarHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toolbarHeightPx)

        toolbarLayout.layoutParams = params

        val ocl = View.OnClickListener { v ->
            if (v.id == R.id.timerButton) {
                v.visibility = View.GONE
                timerWrapper!!.visibility = View.VISIBLE
                startActivityTimer()
            } else {
                continueThread = !continueThread
                // Pausing only clears the flag; the running thread finishes its current sleep and
                // then leaves its loop.
                if (!continueThread) {
                    if (mTest) {
                        (activity as AchievementTestActivity).showPause()
                    } else {
                        (v as ImageButton).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.timer_play_state))
                    }
                } else {
                    // Resuming starts a fresh thread, which takes over from any old one still
                    // sleeping.
                    startActivityTimer()
                    (v as ImageButton).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.timer_pause_state))
                }
            }
        }
        toolbarLayout.findViewById<View>(R.id.timerButton).setOnClickListener(ocl)
        toolbarLayout.findViewById<View>(R.id.timerPlayPauseButton).setOnClickListener(ocl)
        (view as ViewGroup).addView(toolbarLayout, 0)
        // Looked up in the root after the toolbar is added, because the wrapper is inside the
        // toolbar layout.
        timerWrapper = view.findViewById(R.id.timerWrapper)
        // Goes through the child-facing setter, so it has no effect while letChildrenControl is
        // false.
        setProgress(progress)
    }


    /**
     * Flips the run flag, so calling it while the timer runs pauses it. A new timer thread starts
     * only when the flag ends up true.
     */
    fun resumeFromParent() {
        continueThread = !continueThread
        if (continueThread) {
            startActivityTimer()
        }
    }

    /**
     * Used by activity content. It is ignored while letChildrenControl is false;
     * setProgressFromParent skips that check.
     */
    fun setProgress(_progress: Int) {
        if (letChildrenControl) {
            setProgress(_progress, true)
        }
    }

    fun setProgressFromParent(_progress: Int) {
        setProgress(_progress, true)
    }


    /**
     * Stores the value even with no bar, so a later addProgressBar or state save still has it.
     */
    private fun setProgress(_progress: Int, animate: Boolean) {
        progress = _progress
        if (progressBar != null) {
            if (animate) {
                // ObjectAnimator animates from the bar's current value to the new one through its
                // progress setter.
                ObjectAnimator.ofInt(progressBar, "progress", _progress).start()

            } else {
                progressBar!!.progress = _progress
            }
        }
    }


    /**
     * Each call makes a new thread and replaces timerThread. Any earlier thread fails the identity
     * check on its next pass, so only one keeps counting.
     */
    private fun startActivityTimer() {
        continueThread = true
        if (currentStartTime == 0L) {
            currentStartTime = System.currentTimeMillis()

        }
        // This background thread ticks about once per second while continueThread stays true and
        // it is still the latest timer thread.
        // Clearing the flag, from the pause button or when the timer reaches its cap, lets the
        // loop end after its current sleep.
        timerThread = Thread(object : Runnable {
            override fun run() {
                while (continueThread && timerThread === Thread.currentThread()) {
                    val d = Date()
                    // currentStartTime is never moved forward. Once the first second after the
                    // first start has passed, every later pass adds one second.
                    if (d.time - currentStartTime > 1000) {
                        secondCounter++
                        if (secondCounter > 59) {
                            secondCounter = 0
                            if (minuteCounter < 59) {
                                minuteCounter++
                            } else {
                                continueThread = false
                            }
                        }
                    }
                    // An interrupted sleep is ignored; the loop just checks its conditions again.
                    try {

                        Thread.sleep(1000)
                    } catch (e: Exception) {
                    }

                }
            }
        })

        timerThread!!.start()


    }

    fun getStrings(requireDefinitions: Boolean): ArrayList<VoxyString> {
        return getStrings(difficultyLevel.stringsToShow, requireDefinitions, null)
    }

    fun getStrings(partOfSpeech: Array<String>): ArrayList<VoxyString> {
        return getStrings(difficultyLevel.stringsToShow, false, partOfSpeech)
    }

    /**
     * Returns up to count strings in two passes, then sorts them by where they first appear in the
     * resource body. Both passes apply the part-of-speech and definition filters and skip strings
     * already picked. The first pass also skips strings whose key appears in the host's
     * correctStrings; the second fills any remaining room from all strings.
     */
    private fun getStrings(
            count: Int,
            requireDefinitions: Boolean,
            partOfSpeech: Array<String>?): ArrayList<VoxyString> {

        val latinsAllowed: List<String>?

        if (partOfSpeech != null) {

            // A null list means every part of speech is accepted.
            latinsAllowed = Arrays.asList(*partOfSpeech)
        } else {

            latinsAllowed = null
        }

        val ret = java.util.ArrayList<VoxyString>()

        val all_strings = allStrings

        for (i in all_strings.indices) {
            if (ret.size >= count) {
                break
            }

            if (!correctStrings.contains(all_strings[i].key) && (latinsAllowed == null || latinsAllowed.contains(all_strings[i].pos))
                    && !ret.contains(all_strings[i]) && requireDefHelper(requireDefinitions, all_strings[i])) {
                ret.add(all_strings[i])
            }
        }

        // Example: count 2, strings A, B, C, with A and B listed as correct. The first pass takes
        // C, the second adds A, and B is left out because the list is full.
        if (ret.size < count) {
            for (i in all_strings.indices) {
                if (ret.size >= count) {
                    break
                }
                if ((latinsAllowed == null || latinsAllowed.contains(all_strings[i].pos))
                        && !ret.contains(all_strings[i]) && requireDefHelper(requireDefinitions, all_strings[i])) {
                    ret.add(all_strings[i])
                }
            }
        }


        val rh = ResourceHelper(resourceId!!)

        // Throws if the resource has no body text.
        val body = rh.body!!.toLowerCase()

        // Order by first appearance in the resource body
        Collections.sort(ret) { string1, string2 ->
            val order1 = body.indexOf(string1.text!!.toLowerCase())
            // A string not found in the body gets -1 and sorts ahead of every string that is
            // found. The match ignores case.
            val order2 = body.indexOf(string2.text!!.toLowerCase())
            order1 - order2
        }

        return ret
    }

    /**
     * A string counts as having a definition only if it is non-null and non-empty; when
     * definitions are not required, every string passes.
     */
    private fun requireDefHelper(requireDefinitions: Boolean, vString: VoxyString): Boolean {
        if (requireDefinitions) {
            return if (vString.definition != null && vString.definition!!.isNotEmpty()) {
                true
            } else {
                false
            }
        }
        return true
    }

    /**
     * Fills up to distractorCount distractors in three stages and may return fewer if every source
     * runs out. First, each criterion entry adds at most one item: a named type takes the first
     * unused distractor of that type from vString, and "random" wraps one other string from
     * allStrings. Then vString's own distractors fill the gap. Last, other strings each give at
     * most one of their distractors.
     */
    open fun getDistractors(vString: VoxyString, correctStrings: ArrayList<VoxyString>, resHelper: ResourceHelper): List<DistractorItem> {
        val distractorTypes = this.distractorTypes
        val distractorCount = distractorCount

        val distractors = ArrayList<DistractorItem>()

        if (distractorTypes != null) {


            for (type in distractorTypes) {
                if (type != "random") {
                    val typeSet = vString.distractors.getByType(type)
                    for (i in typeSet.indices) {
                        if (distractors.size >= distractorCount) {
                            break
                        }
                        else {
                            // The break after a successful add limits each criterion entry to one
                            // distractor, even when the type has several.
                            if(!distractors.contains(typeSet[i])) {
                                distractors.add(typeSet[i])
                                break
                            }
                        }
                    }
                } else {
                    val allPossibleDistractors = allPossibleDistractors.toMutableList()

                    VoxyString.shuffle(allPossibleDistractors)

                    for (possibleString in allPossibleDistractors) {
                        // A random pick must not be a correct answer, must not be vString itself,
                        // and must not repeat the text of a distractor already chosen.
                        if (!correctStrings.contains(possibleString)
                                && !distractors.map { it.text }.contains(possibleString.text)
                                && vString != possibleString && distractors.size < distractorCount) {
                            val distractorItem = DistractorItem()
                            distractorItem.audioUrl = resHelper.getAudioUrlForString(possibleString)
                            distractorItem.text = possibleString.text
                            distractors.add(distractorItem)
                            break
                        }
                    }
                }
            }
        }

        // Stage two: takes vString's distractors in order, skipping ones already chosen by
        // DistractorItem equality.
        if (distractors.size < distractorCount) {
            for (distractorItem in vString.distractors.all) {
                if (!distractors.contains(distractorItem)) {
                    distractors.add(distractorItem)
                }
                if (distractors.size >= distractorCount) {
                    break
                }
            }
        }

        if (distractors.size < distractorCount) {
            val allPossibleDistractors = allPossibleDistractors.toMutableList()

            VoxyString.shuffle(allPossibleDistractors)

            // Stage three: goes through other strings in shuffled order and takes the first unused
            // distractor of each, so no single string supplies more than one.
            outerLoop@ for (possibleString in allPossibleDistractors) {
                if (vString != possibleString) {
                    for (distractorItem in possibleString.distractors.all) {
                        if (!distractors.contains(distractorItem)) {
                            distractors.add(distractorItem)
                            break
                        }
                    }
                }
                if (distractors.size >= distractorCount) {
                    break@outerLoop
                }
            }
        }
        return distractors
    }

    companion object {


        /**
         * Finds where a keyword starts in the text, ignoring case, and prefers a whole-word match.
         * It tries the keyword after a space followed by a space or one of , . ! ? or a quote,
         * then the keyword after a quote; the +1 skips the leading character. Example: in "the cat
         * sat", " cat " is found at 3, giving 4, where "cat" begins.
         */
        fun getIndexForKeyword(oldBody_: java.lang.StringBuilder, oldKeyword_: String): Int {
            var index = -1

            var oldBody = StringBuilder(oldBody_.toString().toLowerCase())
            val oldKeyword = oldKeyword_.toLowerCase()
            index = (oldBody.indexOf(" $oldKeyword ") + 1)

            if (index < 1) {
                index = (oldBody.indexOf(" $oldKeyword,") + 1)
            }
            if (index < 1) {
                index = (oldBody.indexOf(" $oldKeyword.") + 1)
            }
            if (index < 1) {
                index = (oldBody.indexOf(" $oldKeyword!") + 1)
            }
            if (index < 1) {
                index = (oldBody.indexOf(" $oldKeyword?") + 1)
            }
            if (index < 1) {
                index = (oldBody.indexOf(" $oldKeyword\"") + 1)
            }
            if (index < 1) {
                index = (oldBody.indexOf("\"$oldKeyword") + 1)
            }

            // Keyword right after a paragraph break
            if (index < 2) {
                // A miss in the earlier searches leaves the index at 0. A match at index 1 is also
                // below 2, so both cases try a line break before the keyword, with +2 skipping the
                // two break characters. Without a line-break match the result is -1.
                index = (oldBody.indexOf("\r\n" + oldKeyword) + 2)
                if (index < 2) {
                    index = -1
                }
            }

            if (index < 1) {
                index = -1
            }

            // Last resort is a plain substring search, which can land inside a longer word and
            // returns -1 when the keyword does not occur at all.
            if (index == -1) {
                if (oldBody.indexOf(oldKeyword) == 0) {
                    index = 0
                } else {
                    index = oldBody.indexOf(oldKeyword)
                }
            }
            return index
        }
    }


}
