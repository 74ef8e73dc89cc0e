/*
 * Runs one lesson as a sequence of activity fragments swapped into a single container, with a
 * loading fragment shown between them. onCreate looks up the lesson named by the "lesson" extra.
 * If the lesson is already complete, it only offers a progress reset (offline) or synchronizes.
 * Otherwise it builds a ResourceHelper and the bottom toolbar menu, then shows
 * LessonLoadingFragment. When startActivityParsing runs, it collects previously correct word keys
 * and hands off to nextActivity, which picks the fragment for the slug at lesson.progress.
 * Fragments report back through the finishCurrentActivity overloads, which record an RActivity,
 * send completion data and analytics, and swap back to the loading fragment. The
 * disableAllMenuItems flag, currentActivity and the start-time fields are shared across these
 * steps.
 */
package com.fennotra.news.view.activity

import android.content.Intent
import android.graphics.PorterDuff
import android.media.AudioManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.HitBuilders
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.datalayer.RActivity
import com.fennotra.news.datalayer.RLesson
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.datalayer.UserExperienceService
import com.fennotra.news.datalayer.UserExperienceServiceNow
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.Vars.EActivityType
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.QuestionPerformance
import com.fennotra.news.model.UserEventStartActivity
import com.fennotra.news.model.VoxyString
import com.fennotra.news.view.fragment.GenericTextDialogFragment
import com.fennotra.news.view.fragment.GoogleTranslateFragment
import com.fennotra.news.view.fragment.LessonLoadingFragment
import com.fennotra.news.view.fragment.activities.ActivityHandler
import com.fennotra.news.view.fragment.activities.AudioMatchFragment
import com.fennotra.news.view.fragment.activities.BubbleGameFragment
import com.fennotra.news.view.fragment.activities.ImageTaggerFragment
import com.fennotra.news.view.fragment.activities.MemoryGameFragment
import com.fennotra.news.view.fragment.activities.QuizActivityFragment
import com.fennotra.news.view.fragment.activities.ResourceFragment
import com.fennotra.news.view.fragment.activities.SentenceMixFragment
import com.fennotra.news.view.fragment.activities.SpellingActivityFragment
import com.fennotra.news.view.fragment.activities.StringListFragment
import com.fennotra.news.view.fragment.activities.VideoFragment
import com.fennotra.news.view.fragment.activities.VoxyActivityFragment
import com.fennotra.news.view.fragment.activities.WordMatchFragment
import com.fennotra.news.view.fragment.activities.WordScrambleFragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.jetbrains.anko.alert

/**
 * Implements ActivityHandler, so the activity fragments read lesson data from it and call back
 * into the finishCurrentActivity overloads when they end.
 */
open class ActivitySequenceActivity : ActionBarFragmentActivity(), ActivityHandler {

    /**
     * Fragment held under the tag "current". It is null until nextActivity first runs and is
     * re-read by tag after recreation. configureMenu reads its activityConfig to grey out panes.
     */
    private var currentActivity: VoxyActivityFragment? = null
    /**
     * Fragment held under the tag "loading". nextActivity dereferences it with !!, so showLoading
     * or the restore lookup must have set it first.
     */
    private var loadingFragment: LessonLoadingFragment? = null

    /**
     * Keys of words answered correctly. onLessonLoadingFinished replaces it with the stored
     * history, finishCurrentActivity appends to it, and it is kept across recreation through the
     * instance state.
     */
    override var correctStrings: ArrayList<String> = ArrayList()
    /**
     * Set in onCreate once the id resolves. When the lookup returns null, the activity finishes
     * before this is assigned.
     */
    private lateinit var lesson: RLesson
    private var explore: Boolean = false
    /**
     * Stays "explore" unless the intent carries a "goal" extra. It is passed to both the
     * completion data and the start event.
     */
    private var goalName = "explore"
    private var resourceHelper: ResourceHelper? = null
    /**
     * Start of the current activity in whole seconds. nextActivity resets it, and
     * finishCurrentActivity subtracts it from the current time to get the time spent.
     */
    private var epochStartTime: Long = System.currentTimeMillis() / 1000 // Dividing to get seconds
    /**
     * Wall-clock start formatted with sdf. It is null until the first nextActivity call.
     */
    private var currentStartTime: String? = null
    /**
     * Re-entrancy guard for the main finishCurrentActivity body.
     */
    private var isActivityFinishing = false
    /**
     * One-shot request read by configureMenu, which clears it after greying out every item.
     */
    private var disableAllMenuItems = false

    private var loadItem: MenuItem? = null
    private var mBottomToolbar: Toolbar? = null

    /**
     * Throws NullPointerException through !! if resourceHelper or its strings are still null.
     * resourceHelper is never built for an already completed lesson.
     */
    override val allStrings: List<VoxyString>
        get() = resourceHelper!!.strings!!

    override val resourceId: String
        get() = lesson.id

    /**
     * Falls back to "medium" once the lesson object is no longer valid.
     */
    override val difficulty: String
        get() = if (lesson.isValid) lesson.activityDifficulty else "medium"

    /**
     * Every string of the resource serves as a possible distractor.
     */
    override val allPossibleDistractors: List<VoxyString>
        get() = allStrings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activitysequence)
        title = ""

        val ab = supportActionBar!!
        ab.setDisplayHomeAsUpEnabled(true)

        // Keeps the display on for the whole lesson.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Makes the volume keys control the music stream used for lesson audio.
        volumeControlStream = AudioManager.STREAM_MUSIC

        val dataHelper = AppController.get().dataHelper
        val lessonId = intent.getStringExtra("lesson")

        // A missing lesson ends the screen at once; nothing else is set up.
        val lesson = dataHelper.getLesson(lessonId)
        if (lesson == null) {
            finish()
            return
        }

        this.lesson = lesson

        // A completed lesson skips the menu and ResourceHelper setup, so onCreateOptionsMenu takes
        // its early return.
        if (this.lesson.isComplete) {
            if (!NetworkHelper.isOnline()) {
                // Give an option of resetting progress
                alert(getString(R.string.lesson_in_offline_msg)) {
                    ctx.setTheme(R.style.AlertDialogTheme)
                    titleResource = R.string.lesson_in_offline_title
                    // Yes removes the stored progress and closes the dialog without finishing the
                    // screen.
                    positiveButton(android.R.string.yes) {
                        // Clear out our progress
                        this@ActivitySequenceActivity.lesson.removeProgress()
                    }
                    // No synchronizes through UserExperienceService and then closes the screen.
                    negativeButton(android.R.string.no) {
                        UserExperienceService.synchronize(this@ActivitySequenceActivity)
                        finish()
                    }
                    // Back and outside taps cannot dismiss the dialog, so one of the two buttons
                    // has to be chosen.
                    isCancelable = false
                }.show()
            } else {
                // When online, it synchronizes right away through UserExperienceServiceNow instead
                // of asking.
                UserExperienceServiceNow.synchronize(this)
            }
        } else {

            // Built here before any code that dereferences resourceHelper with !!.
            resourceHelper = ResourceHelper(lesson.id)

            mBottomToolbar = findViewById(R.id.toolbar_bottom)
            // The menu must exist before disableAllMenuItems, which reads mBottomToolbar.menu.
            createMenuList(mBottomToolbar)

            explore = intent.getBooleanExtra("explore", false)
            if (intent.getStringExtra("goal") != null)
                goalName = intent.getStringExtra("goal")

            // After recreation the FragmentManager still holds the fragments, so they are looked
            // up by tag instead of being created again.
            if (savedInstanceState != null) {
                // Restore state
                loadingFragment = supportFragmentManager.findFragmentByTag("loading") as LessonLoadingFragment?
                currentActivity = supportFragmentManager.findFragmentByTag("current") as VoxyActivityFragment?

                this.title = savedInstanceState.getString("title")

                // onRestoreInstanceState runs after onCreate and sets correctStrings again from
                // the same key.
                correctStrings = savedInstanceState.getStringArrayList("correctStrings") ?: ArrayList()

                // Hide the toolbar if we're in the bubble game
                if (currentActivity != null) {
                    // nextActivity normally hides both bars for the bubble game, but it does not
                    // run on restore, so the hiding is reapplied here.
                    if (currentActivity!!.javaClass == BubbleGameFragment::class.java) {
                        supportActionBar!!.hide()
                        mBottomToolbar!!.visibility = View.GONE
                    }
                }

                // Loading with no activity yet means the menu is greyed out, as on a first launch.
                if (loadingFragment != null && currentActivity == null)
                    disableAllMenuItems()

            }

            // On a first launch the loading fragment is shown; the first activity is started later
            // through startActivityParsing.
            if (savedInstanceState == null) {
                // Disable the menu bar
                disableAllMenuItems()

                showLoading()

                // Tags crash reports with the lesson mode and the resource id.
                Crashlytics.setString("last_lesson_start", if (explore) "Explore" else "Guide")
                Crashlytics.setString("resourceId", resourceHelper!!.id)
            }
        }
    }

    /**
     * Creates a fresh loading fragment for this lesson with KEY_IS_MID_ACTIVITY false. It replaces
     * everything in the container and is tagged "loading" so a restore can find it.
     * commitAllowingStateLoss lets this run after state was saved, at the cost of the change
     * possibly being lost on recreation.
     */
    private fun showLoading() {
        val args = Bundle()
        args.putBoolean("KEY_IS_MID_ACTIVITY", false)
        args.putString("KEY_LESSON", lesson.id)

        val transaction = supportFragmentManager.beginTransaction()
        loadingFragment = LessonLoadingFragment()
        loadingFragment!!.arguments = args
        transaction.replace(R.id.fragment_container, loadingFragment!!, "loading")
        transaction.commitAllowingStateLoss()
    }

    /**
     * Inflates menu_lesson into the bottom toolbar, applies the current enabled state, and routes
     * clicks. Unhandled ids return false so default handling still applies.
     */
    private fun createMenuList(toolbar: Toolbar?) {

        toolbar!!.inflateMenu(R.menu.menu_lesson)

        val menu = toolbar.menu

        configureMenu(menu)

        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    // Reads currentActivity with !!. The item is greyed out by disableAllMenuItems
                    // while only the loading fragment is showing.
                    R.id.menu_instructions -> {
                        // Sends an analytics event labelled with the current title before opening
                        // the instructions.
                        val t = AppController.get().tracker
                        val e = HitBuilders.EventBuilder()
                                .setCategory("Activity")
                                .setAction("Clicked Instructions")
                                .setLabel(title?.toString())
                                .setValue(0)
                                .build()
                        t.send(e)
                        showVoxyDialog(getString(R.string.instructions), currentActivity!!.getActivityDescription(appController()))
                    }
                    // Shows the resource intro as the summary text.
                    R.id.menu_summary -> showVoxyDialog(getString(R.string.summary), resourceHelper!!.intro)
                    R.id.menu_words_list -> showWordList()
                    R.id.menu_translate -> showTranslator()
                    else -> return false
                }

                return true
            }
        })

    }

    /**
     * Every call first tints all four items white and enables them, so a pane disabled for one
     * activity comes back for the next. It then either greys out all items, when the one-shot flag
     * is set, or greys out only the panes listed in the current activity's disabledPanes. MULTIPLY
     * blends the chosen colour into each icon.
     */
    private fun configureMenu(menu: Menu) {
        val summary = menu.findItem(R.id.menu_summary)
        val words = menu.findItem(R.id.menu_words_list)
        val translator = menu.findItem(R.id.menu_translate)
        val instructions = menu.findItem(R.id.menu_instructions)

        summary.icon.setColorFilter(ContextCompat.getColor(this, R.color.voxy_white), PorterDuff.Mode.MULTIPLY)
        words.icon.setColorFilter(ContextCompat.getColor(this, R.color.voxy_white), PorterDuff.Mode.MULTIPLY)
        translator.icon.setColorFilter(ContextCompat.getColor(this, R.color.voxy_white), PorterDuff.Mode.MULTIPLY)
        instructions.icon.setColorFilter(ContextCompat.getColor(this, R.color.voxy_white), PorterDuff.Mode.MULTIPLY)

        summary.isEnabled = true
        words.isEnabled = true
        translator.isEnabled = true
        instructions.isEnabled = true

        if (disableAllMenuItems) {

            // Clearing the flag makes the full disable last until the next configureMenu call,
            // which nextActivity makes once the new fragment is in place.
            disableAllMenuItems = false

            summary.isEnabled = false
            summary.icon.setColorFilter(ContextCompat.getColor(this, R.color.gray_medium), PorterDuff.Mode.MULTIPLY)

            words.isEnabled = false
            words.icon.setColorFilter(ContextCompat.getColor(this, R.color.gray_medium), PorterDuff.Mode.MULTIPLY)

            translator.isEnabled = false
            translator.icon.setColorFilter(ContextCompat.getColor(this, R.color.gray_medium), PorterDuff.Mode.MULTIPLY)

            instructions.isEnabled = false
            instructions.icon.setColorFilter(ContextCompat.getColor(this, R.color.gray_medium), PorterDuff.Mode.MULTIPLY)

        } else {
            if (currentActivity != null && currentActivity!!.activityConfig != null
                    && currentActivity!!.activityConfig!!.disabledPanes != null) {
                for (menuToHide in currentActivity!!.activityConfig!!.disabledPanes!!) {
                    // "words" is ignored for ResourceFragment, so reading and listening
                    // comprehension keep the word list. Other names are skipped, so instructions
                    // is never disabled on this path.
                    if (menuToHide == "words" && currentActivity !is ResourceFragment) {
                        words.isEnabled = false
                        words.icon.setColorFilter(ContextCompat.getColor(this, R.color.gray_medium), PorterDuff.Mode.MULTIPLY)
                    } else if (menuToHide == "translate") {
                        translator.isEnabled = false
                        translator.icon.setColorFilter(ContextCompat.getColor(this, R.color.gray_medium), PorterDuff.Mode.MULTIPLY)
                    } else if (menuToHide == "summary") {
                        summary.isEnabled = false
                        summary.icon.setColorFilter(ContextCompat.getColor(this, R.color.gray_medium), PorterDuff.Mode.MULTIPLY)
                    }
                }
            }
        }
    }

    /**
     * Opens the word list for the whole resource. The overload below opens it for a given word.
     */
    private fun showWordList() {
        val missionTrackWordsFragment = StringListFragment.newInstance(resourceHelper!!.id)
        missionTrackWordsFragment.show(supportFragmentManager, "fragment_edit_name")
    }

    /**
     * Uses the same dialog tag as the other word list and the translator.
     */
    override fun showWordList(word: String) {
        val fm = supportFragmentManager
        val missionTrackWordsFragment = StringListFragment.newInstance(word, resourceHelper!!.id)
        missionTrackWordsFragment.show(fm, "fragment_edit_name")
    }

    private fun showTranslator() {
        val fm = supportFragmentManager
        val fragment = GoogleTranslateFragment()
        fragment.show(fm, "fragment_edit_name")
    }

    /**
     * show commits a fragment transaction, which throws IllegalStateException once state has been
     * saved. Catching it drops the dialog instead of crashing the screen.
     */
    private fun showVoxyDialog(title: String, message: String) {
        val fm = supportFragmentManager
        val b = Bundle()
        b.putString(GenericTextDialogFragment.KEY_TITLE, title)
        b.putString(GenericTextDialogFragment.KEY_MESSAGE, message)
        val fragment = GenericTextDialogFragment()
        fragment.arguments = b
        try {
            fragment.show(fm, "text_dialog")
        } catch (ex: IllegalStateException) {
            // The dialog is not shown in this case
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        showSavePrompt()
    }

    private fun showSavePrompt() {
    }

    /**
     * Stores the correct keys, the start time in seconds and the title. The fragments themselves
     * are kept by the FragmentManager.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putStringArrayList("correctStrings", correctStrings)
        outState.putLong("epochStartTime", epochStartTime)
        outState.putString("title", title?.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * Falls back to the current time when no start time was saved.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        correctStrings = savedInstanceState.getStringArrayList("correctStrings") ?: ArrayList()
        epochStartTime = savedInstanceState.getLong("epochStartTime", System.currentTimeMillis() / 1000)

        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Count-only report; it passes an empty question list and an empty word map.
     */
    override fun finishCurrentActivity(correctAnswers: Int, incorrectAnswers: Int, type: EActivityType) {
        finishCurrentActivity(correctAnswers, incorrectAnswers, type, ActivityCompleteInfo())
    }

    override fun finishCurrentActivity(correctAnswers: Int, incorrectAnswers: Int, type: EActivityType,
                                       extra: ActivityCompleteInfo) {
        finishCurrentActivity(correctAnswers, incorrectAnswers, type, ArrayList(), HashMap(), extra)
    }

    /**
     * Correct words go into the map and list first, then incorrect ones. A key present in both
     * ends as false in the map but appears twice in the list: correct [a] and incorrect [a] give
     * {a=false} and two QuestionPerformance entries.
     */
    override fun finishCurrentActivity(correctWordKeys: ArrayList<VoxyString>, incorrectWordKeys: ArrayList<VoxyString>, type: EActivityType, extra: ActivityCompleteInfo) {
        // Extract string perf, question perf and call generic
        for (vo in correctWordKeys)
            correctStrings.add(vo.key)


        val wordPerformance = HashMap<String, Boolean>()
        val questionPerformance = ArrayList<QuestionPerformance>()
        for (vo in correctWordKeys) {
            wordPerformance.put(vo.key, true)
            questionPerformance.add(QuestionPerformance(vo, true))
        }


        // Add to correct strings
        for (vo in correctWordKeys)
            correctStrings.add(vo.key)

        for (vo in incorrectWordKeys) {
            wordPerformance.put(vo.key, false)
            questionPerformance.add(QuestionPerformance(vo, false))
        }

        // The counts are the list sizes, so correct [a, b] and incorrect [c] report 2 correct out
        // of 3.
        finishCurrentActivity(correctWordKeys.size, incorrectWordKeys.size, type, questionPerformance, wordPerformance, extra)
    }

    override fun finishCurrentActivity(correctWordKeys: ArrayList<VoxyString>, incorrectWordKeys: ArrayList<VoxyString>, type: EActivityType) {
        finishCurrentActivity(correctWordKeys, incorrectWordKeys, type, ActivityCompleteInfo())
    }

    @JvmOverloads
    fun finishCurrentActivity(correctAnswers: Int, incorrectAnswers: Int, type: EActivityType,
                              questionPerformance: List<QuestionPerformance>, wordPerformance: Map<String, Boolean>,
                              extra: ActivityCompleteInfo = ActivityCompleteInfo()) {
        // The flag is cleared again before the menu and fragment switch, so this only blocks calls
        // that arrive while the body above is still running.
        if (isActivityFinishing)
            return


        isActivityFinishing = true
        // Whole seconds: a start of 1000 and a current time of 1075 give 75 seconds spent.
        val currentTime = System.currentTimeMillis() / 1000 // Dividing to get seconds
        val timeSpent = Math.round((currentTime - epochStartTime).toFloat())

        val activ = RActivity()
        activ.correctAnswers = correctAnswers
        // 7 correct and 3 incorrect store totalAnswers 10.
        activ.totalAnswers = correctAnswers + incorrectAnswers

        // Add this activity to the activity history
        if (lesson.activities.isValid)
            // The history record is appended in a Realm transaction, and only while the activities
            // list is still valid.
            AppController.get().realm.executeTransaction { realm -> lesson.activities.add(activ) }

        // Get the progress id of this activity
        var lessonProgressId: Int? = null
        val lessonProgress = lesson.lessonProgress
        if (lessonProgress != null) {
            val lessonProgressActivities = lessonProgress.activityProgresses
            // Uses the activities count after the append as the index. The third record makes the
            // size 3, so activityProgresses[2] supplies the id.
            lessonProgressId = lessonProgressActivities.get(lesson.activities.size - 1)!!.id
        }

        val t = AppController.get().tracker
        val e = HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Activity Complete " + GAName)
                .setLabel(title.toString())
                .setValue(0)
                .build()
        t.send(e)

        // The lesson offset defaults to 0 when the intent has none, and the position passed is
        // lesson.progress minus one.
        extra.addData(type, intent.getIntExtra("lessonOffset", 0),
                lesson.progress - 1, lessonProgressId, timeSpent.toDouble(), correctAnswers,
                correctAnswers + incorrectAnswers,
                wordPerformance, questionPerformance, intent.getStringExtra("id"),
                resourceHelper!!.id, lesson.activitySequence.size, goalName,
                currentStartTime, lesson.activityDifficulty)

        AppController.get().dataHelper.sendActivityComplete(extra, this)

        isActivityFinishing = false

        // Disable the menu bar
        disableAllMenuItems()

        // Show the loading fragment in place of the finished activity
        if (loadingFragment == null)
            // Without a loading fragment a new one replaces the container. Otherwise the finished
            // fragment is removed and the hidden loading fragment is shown again. currentActivity
            // keeps its reference until nextActivity replaces it.
            showLoading()
        else {
            val transaction = supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            transaction.remove(currentActivity!!).show(loadingFragment!!).commitAllowingStateLoss()
        }


        // Brings the action bar back in case the bubble game hid it, then titles the screen with
        // the results string.
        supportActionBar!!.show()
        title = getString(R.string.activity_results)
    }

    /**
     * Sets the one-shot flag and reconfigures at once, so configureMenu consumes it in this same
     * call.
     */
    private fun disableAllMenuItems() {

        disableAllMenuItems = true

        // Reconfigure the menu
        val menu = mBottomToolbar!!.menu
        configureMenu(menu)
    }

    // Creates the next activity in the lesson's sequence and starts it
    private fun nextActivity() {

        // Shows the bottom toolbar again in case the previous activity was the bubble game.
        mBottomToolbar!!.visibility = View.VISIBLE

        // Both start stamps are reset here, so time spent and the reported start refer to this
        // activity only.
        currentStartTime = sdf.format(Date())
        epochStartTime = System.currentTimeMillis() / 1000

        var newActivity: VoxyActivityFragment? = null
        val activitySequence = lesson.activitySequence
        // lesson.progress indexes the sequence. onLessonLoadingFinished finishes the screen
        // instead of calling here when progress is at or past its size.
        val activitySlug = activitySequence.get(lesson.progress)
        val activityType = EActivityType.getTypeForSlug(activitySlug!!)

        // A slug whose type is not listed returns here. The start stamps and toolbar visibility
        // have already changed, but no fragment or event is created.
        when (activityType) {
            EActivityType.WORDMATCH -> {

                newActivity = WordMatchFragment.newInstance(resourceId)
            }
            EActivityType.VOCABQUIZ -> newActivity = QuizActivityFragment.newInstance(resourceId)
            EActivityType.MISSINGWORDS -> newActivity = SpellingActivityFragment.newInstance(resourceId)
            EActivityType.READING_COMPREHENSION -> newActivity = ResourceFragment.newInstance(false, resourceHelper!!.id)
            EActivityType.WORDSCRAMBLE -> newActivity = WordScrambleFragment.newInstance(resourceId)
            EActivityType.SENTENCE_MIX -> newActivity = SentenceMixFragment.newInstance(resourceId)
            EActivityType.MEMORYGAME -> newActivity = MemoryGameFragment.newInstance()
            EActivityType.AUDIO_MATCH -> newActivity = AudioMatchFragment.newInstance(resourceHelper!!.id)
            EActivityType.IMAGETAGGER -> newActivity = ImageTaggerFragment.newInstance(resourceHelper!!.id)
            EActivityType.LISTENINGCOMP -> newActivity = ResourceFragment.newInstance(true, resourceHelper!!.id)
            EActivityType.TIMESTAMPQUIZ -> newActivity = VideoFragment.newInstance(if (explore) "explore" else "guide", currentStartTime,
                    false, resourceHelper!!.id)
            EActivityType.TIMESTAMPQUIZ_ADVANCED -> newActivity = VideoFragment.newInstance(if (explore) "explore" else "guide", currentStartTime,
                    true, resourceHelper!!.id)
            EActivityType.BUBBLEGAMEDEF, EActivityType.BUBBLEGAME -> {
                // Hide the toolbar if we're in the bubble game
                supportActionBar!!.hide()
                mBottomToolbar!!.visibility = View.GONE
                newActivity = BubbleGameFragment.newInstance(resourceHelper!!.id)
            }
            else -> return
        }

        newActivity!!.setActivityPosition(lesson.progress)

        val transaction = supportFragmentManager.beginTransaction()
        if (currentActivity != null)
            transaction.remove(currentActivity!!)
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        // While the loading fragment is visible it is only hidden, and the new fragment is added
        // on top so the loading fragment can be shown again later. Otherwise replace clears the
        // whole container.
        if (loadingFragment!!.isVisible) {
            transaction.hide(loadingFragment!!)
            transaction.add(R.id.fragment_container, newActivity, "current")
                    .commitAllowingStateLoss()
        } else {
            transaction.replace(R.id.fragment_container, newActivity, "current")
                    .commitAllowingStateLoss()
        }


        // Report the activity start
        VoxyApiHelper.fireStartActivity(UserEventStartActivity(this, activityType,
                lesson.activityDifficulty,
                if (intent.hasExtra("id")) intent.getStringExtra("id") else null,
                lesson.progress,
                resourceHelper!!.id,
                intent.getIntExtra("lessonOffset", 0).toString(),
                resourceHelper!!.title,
                if (explore) "explore" else "guide",
                resourceHelper!!.type,
                goalName,
                false))

        // Labels the analytics event with the title string for the activity type.
        val t = AppController.get().tracker
        val e = HitBuilders.EventBuilder()
                .setCategory("Activity")
                .setAction("Activity Start " + GAName)
                .setLabel(getString(Utility.getTitleStringIdForActivityType(activityType)))
                .setValue(0)
                .build()
        t.send(e)

        // Set before configureMenu so the disabled panes come from the new activity.
        currentActivity = newActivity

        val menu = mBottomToolbar!!.menu
        configureMenu(menu)
    }

    /**
     * Gathers the keys marked true in each stored activity's wordPerformance, keeping duplicates.
     * {a=true, b=false} and {c=true} give [a, c]. An exception stops the scan but keeps the keys
     * gathered so far.
     */
    fun startActivityParsing() {
        val stringHistory = ArrayList<String>()

        try {
            for (activity in lesson.activities) {

                val perfHistory = activity.wordPerformance
                val words = perfHistory.filter({ it.value }).map { it.key }

                stringHistory.addAll(words)
            }
        } catch (e: Exception) {
        }


        onLessonLoadingFinished(stringHistory)
    }

    /**
     * Replaces any restored correct keys with the history. A progress at or beyond the sequence
     * size, or an IllegalStateException from nextActivity, shows a toast and ends the screen.
     */
    private fun onLessonLoadingFinished(stringHistory: ArrayList<String>) {
        correctStrings = stringHistory

        try {
            val progress = lesson.progress
            if (progress >= lesson.activitySequence.size) {
                val ctx = appController()

                Toast.makeText(ctx, "Something went wrong! Try again!", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                nextActivity()
            }
        } catch (e: IllegalStateException) {
            val ctx = appController()
            Toast.makeText(ctx, "Something went wrong! Try again!", Toast.LENGTH_SHORT).show()
            finish()
        }

    }

    /**
     * Every way out, including the early one in onCreate, returns RESULT_FIRST_USER with an empty
     * intent.
     */
    override fun finish() {
        val intent = Intent()
        setResult(RESULT_FIRST_USER, intent)
        super.finish()
    }

    /**
     * Suffix appended to the analytics actions, giving "Activity Complete - Lesson" and "Activity
     * Start - Lesson".
     */
    override val GAName: String
        get() = " - Lesson"

    /**
     * For a completed lesson resourceHelper is null, so only the inflated menu is returned.
     * Otherwise the load item shows a progress bar: it is hidden unless loadingState is 1, and
     * while it is 1 it stays until the subscription reports 0 or 4.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_unit, menu)

        if (resourceHelper == null) {
            return super.onCreateOptionsMenu(menu)
        }

        loadItem = menu.findItem(R.id.menu_load_track)
        loadItem!!.actionView = ProgressBar(this)
        if (resourceHelper!!.loadingState != 1) {
            loadItem!!.isVisible = false
        } else
            resourceHelper!!.subscribeOnLoading.subscribe(io.reactivex.functions.Consumer {
                val newLoadingState = it

                if (newLoadingState == 0)
                    loadItem!!.isVisible = false
                else if (newLoadingState == 4)
                    loadItem!!.isVisible = false
            }, io.reactivex.functions.Consumer {
                // Loading errors are ignored
            })

        return super.onCreateOptionsMenu(menu)
    }

    companion object {

        /**
         * The pattern keeps milliseconds and a numeric zone offset, and Locale.US keeps the digits
         * and format independent of the device language.
         */
        internal val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US)
    }
}
