/*
 * Runs an achievement test as a sequence of activity fragments, one per question, and shows a
 * completion screen at the end. The questions come from the local data helper and are sorted so
 * that questions of the same activity type sit together. Each finished fragment records its answer
 * in the test's answers map, and nextQuestion then skips answered questions and swaps in the
 * fragment for the next one. Each answer is reported to the server; after the last one the next
 * auto-assigned unit is requested, and AchievementTestCompleteFragment then replaces the question
 * fragment.
 */
package com.fennotra.news.view.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.datalayer.RAchievementTest
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.Vars
import com.fennotra.news.mixin.scheduleIOUI
import com.fennotra.news.model.AchievementTest
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.AttemptAutoAssignNextUnitJSONObject
import com.fennotra.news.model.Question
import com.fennotra.news.model.UserEventStartActivity
import com.fennotra.news.model.VoxyString
import com.fennotra.news.view.fragment.AchievementTestCompleteFragment
import com.fennotra.news.view.fragment.AchievementTestPauseFragment
import com.fennotra.news.view.fragment.activities.ActivityHandler
import com.fennotra.news.view.fragment.activities.AudioMatchFragment
import com.fennotra.news.view.fragment.activities.ImageTaggerFragment
import com.fennotra.news.view.fragment.activities.MemoryGameFragment
import com.fennotra.news.view.fragment.activities.QuizActivityFragment
import com.fennotra.news.view.fragment.activities.ResourceFragment
import com.fennotra.news.view.fragment.activities.SentenceMixFragment
import com.fennotra.news.view.fragment.activities.SpellingActivityFragment
import com.fennotra.news.view.fragment.activities.VoxyActivityFragment
import com.fennotra.news.view.fragment.activities.WordMatchFragment
import com.fennotra.news.view.fragment.activities.WordScrambleFragment
import io.reactivex.functions.Consumer
import io.realm.RealmResults
import okhttp3.ResponseBody

class AchievementTestActivity : ActionBarFragmentActivity(), ActivityHandler, View.OnClickListener, AchievementTestPauseFragment.OnResumeOrPauseListener {

    /**
     * Holds the questions and the answers map keyed by question stringKey; non-null once loading
     * or restore succeeds, and most members assert this with !!.
     */
    private var achievementTest: AchievementTest? = null
    /**
     * Index into achievementTest.questions; equal to questions.size once every question is
     * answered.
     */
    private var currentQuestion = 0
    /**
     * Keyed by a question's first activity slug. It holds one less than the number of unanswered
     * questions of that type, because the first one found stores 0. For example, three unanswered
     * questions of one type give 0, 1, 2, so the stored value is 2.
     */
    private val typeCounts = HashMap<String, Int>()
    private var currentFragment: VoxyActivityFragment? = null
    private var lastType: Vars.EActivityType? = null
    /**
     * Counts changes of activity type while the user moves through the grouped questions, and is
     * passed to each fragment as its position.
     */
    private var achievementProgress = 0
    /**
     * Index of the current question within its run of one type, reset to 0 when the type changes.
     */
    private var subProgress = 0

    private var trackId = ""

    /**
     * Each fragment sees only the current question's string.
     */
    override val allStrings: List<VoxyString>
        get() = mutableListOf(achievementTest!!.questions.get(currentQuestion).string!!)

    override val allPossibleDistractors: List<VoxyString>
        get() {
            return allStrings
        }

    override val resourceId: String
        get() = achievementTest!!.questions.get(currentQuestion).id

    override var correctStrings: ArrayList<String> = ArrayList()

    override val difficulty: String
        get() = "hard"

    override val GAName: String
        get() = " - Achievement Test"

    override fun onDismiss(dialog: DialogInterface) {

    }

    override fun setTitle(title: CharSequence) {}

    override fun showWordList(word: String) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.achievementsequence)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The "id" extra is required; the !! throws if the launching intent omits it.
        trackId = intent.getStringExtra("id")!!

        val menu = findViewById<Toolbar>(R.id.toolbar)
        menu.setTitle(getString(R.string.test) + ": " + intent.getStringExtra("goal"))
        menu.inflateMenu(R.menu.menu_achievment_test)
        // Any toolbar menu item ends the test.
        menu.setOnMenuItemClickListener { item ->
            finish()
            false
        }


        // typeCounts is not saved in the bundle, so it is rebuilt here from the restored test
        // using the same counting as startTest.
        if (savedInstanceState != null) {
            val testJSON = savedInstanceState.getString("test")
            if (testJSON != null && testJSON.length > 0) {
                achievementTest = Gson().fromJson(testJSON, AchievementTest::class.java)

                // count the unanswered questions of each activity type
                for (q in achievementTest!!.questions) {
                    if (achievementTest?.answers?.containsKey(q.stringKey) == true) {
                    } else {
                        val type = q.activitySequence[0]
                        var count = typeCounts[type]
                        typeCounts[type] = if (count == null) 0 else count + 1
                    }
                }
            }
            currentQuestion = savedInstanceState.getInt("currentQuestion")
            achievementProgress = savedInstanceState.getInt("progress")
            subProgress = savedInstanceState.getInt("subProgress")
        }


        // With no restored test the data is fetched, and the progress view stays visible until it
        // arrives.
        if (achievementTest == null) {
            getTrackTest()
        } else {
            findViewById<View>(R.id.diangosticProgress).setVisibility(View.GONE)
        }

        // After recreation the fragment manager has already restored the question fragment, so it
        // is picked up by its tag rather than built again.
        if (supportFragmentManager.findFragmentByTag("current") != null) {
            currentFragment = supportFragmentManager.findFragmentByTag("current") as VoxyActivityFragment
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The whole test, answers included, is saved as JSON so answered questions are still
        // skipped after recreation.
        achievementTest?.let { outState.putString("test", Gson().toJson(it)) }
        outState.putInt("currentQuestion", currentQuestion)
        outState.putInt("progress", achievementProgress)
        outState.putInt("subProgress", subProgress)
    }

    private fun getTrackTest() {
        // When the query returns no rows nothing happens and the progress view stays up; errors
        // are ignored.
        AppController.get().dataHelper.getTrackTest(trackId).subscribe(Consumer<RealmResults<RAchievementTest>> { trackTests ->
            if (trackTests.size > 0) {
                findViewById<View>(R.id.diangosticProgress).setVisibility(View.GONE)

                val test = trackTests[0]?.achievementTest!!

                // Sorting by first slug, ignoring case, groups questions of the same type. The
                // progress counters in nextQuestion rely on this, since they advance only when the
                // type changes between neighbouring questions.
                test.questions = test.questions.sortedWith(Comparator<Question> { q1, q2 ->
                    val q1Slug = q1.activitySequence[0]
                    val q2Slug = q2.activitySequence[0]

                    q1Slug.compareTo(q2Slug, ignoreCase = true)
                })

                achievementTest = test

                startTest()
            }
        }, Consumer<Throwable> { throwable ->
        })
    }

    override fun finishCurrentActivity(correctWordKeys: ArrayList<VoxyString>, incorrectWordKeys: ArrayList<VoxyString>, type: Vars.EActivityType) {
        // record the answer, then move to the next question
        val stringKey = (if (correctWordKeys.size > 0) correctWordKeys[0] else incorrectWordKeys[0]).key

        // Recording the answer before nextQuestion is what lets the skip loop move past the
        // question just finished.
        achievementTest!!.answers!![stringKey] = correctWordKeys.size > 0

        nextQuestion(stringKey, correctWordKeys.size > 0)
    }

    override fun finishCurrentActivity(correct: Int, incorrect: Int, type: Vars.EActivityType) {
    }

    override fun finishCurrentActivity(correctWordKeys: ArrayList<VoxyString>, incorrectWordKeys: ArrayList<VoxyString>, type: Vars.EActivityType, extra: ActivityCompleteInfo) {
    }

    override fun finishCurrentActivity(correct: Int, incorrect: Int, type: Vars.EActivityType, extra: ActivityCompleteInfo) {
    }

    /**
     * storyKey is null only on the first call from startTest, so nothing is reported to the server
     * for it.
     */
    private fun nextQuestion(storyKey: String?, answer: Boolean) {
        var lastSlug: String? = null
        // skip questions that are already answered
        while (currentQuestion < achievementTest!!.questions.size && achievementTest!!.answers!!.containsKey(achievementTest!!.questions[currentQuestion].stringKey)) {
            // A change of slug between skipped questions counts as moving to the next activity
            // block.
            if (lastSlug != null && lastSlug != achievementTest!!.questions[currentQuestion].activitySequence[0])
                achievementProgress++

            lastSlug = achievementTest!!.questions[currentQuestion].activitySequence[0]

            currentQuestion++
        }

        if (storyKey != null)
            // The complete flag is true only when the skip loop reached the end, which is what
            // triggers the next-unit request.
            setAchievementQuestionComplete(achievementTest!!.id, storyKey, answer, currentQuestion == achievementTest!!.questions.size)

        if (currentQuestion < achievementTest!!.questions.size) {

            val slug = achievementTest!!.questions[currentQuestion].activitySequence[0]
            val type = Vars.EActivityType.getTypeForSlug(slug)

            // On the first question lastType is null, so both counters keep their starting values.
            if (lastType != null) {
                if (lastType!!.toString() != type.toString()) {
                    achievementProgress++
                    subProgress = 0
                } else
                    subProgress++
            }

            // An unknown type returns here, leaving the previous fragment on screen.
            when (type) {
                Vars.EActivityType.WORDMATCH -> {
                    currentFragment = WordMatchFragment.newInstance(resourceId)
                }
                Vars.EActivityType.VOCABQUIZ -> {
                    currentFragment = QuizActivityFragment.newInstance(resourceId)
                }
                Vars.EActivityType.MISSINGWORDS -> {
                    currentFragment = SpellingActivityFragment.newInstance(resourceId)
                }
                Vars.EActivityType.READING_COMPREHENSION -> {
                    currentFragment = ResourceFragment.newInstance(Vars.EResourceType.ARTICLE, false, resourceId)
                }
                Vars.EActivityType.WORDSCRAMBLE -> {
                    currentFragment = WordScrambleFragment.newInstance(resourceId)
                }
                Vars.EActivityType.SENTENCE_MIX -> {
                    currentFragment = SentenceMixFragment.newInstance(resourceId)
                }
                Vars.EActivityType.MEMORYGAME -> {
                    currentFragment = MemoryGameFragment.newInstance()
                }
                Vars.EActivityType.AUDIO_MATCH -> {
                    currentFragment = AudioMatchFragment.newInstance(resourceId)
                }
                Vars.EActivityType.IMAGETAGGER -> {
                    currentFragment = ImageTaggerFragment.newInstance(resourceId)
                }
                Vars.EActivityType.LISTENINGCOMP -> {
                    currentFragment = ResourceFragment.newInstance(Vars.EResourceType.ARTICLE, true, resourceId)
                }
                else -> return
            }

            currentFragment!!.letChildrenControl = false
            currentFragment!!.mTest = true

            // A start event is sent only on the first question and whenever the activity type
            // changes.
            if (lastType !== type) {
                VoxyApiHelper.fireStartActivity(UserEventStartActivity(this@AchievementTestActivity, type, "medium", trackId, currentQuestion, "", "24", "", "guide", "AchievementTestResource", intent.getStringExtra("goalId")!!, true))
            }

            currentFragment!!.setActivityPosition(achievementProgress)
            // Progress is subProgress as a percentage of the stored count for this type, looked up
            // by type.toString(). With a stored count of 2, subProgress 0, 1 and 2 give 0, 50 and
            // 100. A count of 0 gives 0, which avoids dividing by zero.
            currentFragment!!.setProgressFromParent(if (typeCounts[type.toString()]!! == 0) 0 else 100 * subProgress / typeCounts[type.toString()]!!)

            lastType = type

            // The time counters of the outgoing fragment are copied over so the elapsed time keeps
            // running across questions.
            val current = supportFragmentManager.findFragmentByTag("current") as VoxyActivityFragment?
            current?.let {
                currentFragment!!.currentStartTime = it.currentStartTime

                currentFragment!!.minuteCounter = it.minuteCounter
                currentFragment!!.secondCounter = it.secondCounter
            }

            // The outgoing fragment is removed and the new one is added under the same "current"
            // tag, so the next call finds it the same way.
            val t = supportFragmentManager.beginTransaction()
            if (current != null)
                t.remove(current)
            t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            t.replace(R.id.fragcontainer, currentFragment!!, "current").commitAllowingStateLoss()
        }
    }

    private fun startTest() {
        // count the unanswered questions of each activity type
        for (q in achievementTest!!.questions) {
            if (achievementTest!!.answers!!.containsKey(q.stringKey)) {

            } else {
                val type = q.activitySequence[0]
                var count = typeCounts[type]
                typeCounts[type] = if (count == null) 0 else count + 1
            }
        }

        // An empty map means every question already has an answer, so the test goes straight to
        // the completion screen.
        if (typeCounts.size == 0) {
            onAttemptAutoAssignNextUnitLoadedEvent(null)
            return
        }

        nextQuestion(null, false)
    }

    override fun onClick(v: View) {
        showPause()
    }

    override fun onQuit() {
        finish()
    }

    /**
     * Pushing the pause fragment onto the back stack lets the back button close it.
     */
    fun showPause() {
        val t = supportFragmentManager.beginTransaction()
        t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
        t.add(R.id.frame, AchievementTestPauseFragment(), "pause")
        t.addToBackStack(null)
        t.commit()
    }

    /**
     * Removes the pause fragment by its tag and tells the question fragment to continue;
     * currentFragment must already be set.
     */
    override fun onResumeTest() {
        val t = supportFragmentManager.beginTransaction()
        t.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
        val dialog = supportFragmentManager.findFragmentByTag("pause")
        dialog?.let {
            t.remove(it)
        }
        t.commit()
        currentFragment!!.resumeFromParent()
    }

    private fun setAchievementQuestionComplete(testId: String, key: String, correct: Boolean, complete: Boolean) {
        // Correct answers are sent as 1 and wrong ones as 0.
        Interactors.client.setAchievementQuestionComplete(testId, key, if (correct) 1 else 0, complete).scheduleIOUI().subscribe(Consumer<ResponseBody> { response ->

            if (complete) {
                Interactors.client.attemptAutoAssignNextUnit().scheduleIOUI().subscribe(Consumer<AttemptAutoAssignNextUnitJSONObject> { result ->
                    onAttemptAutoAssignNextUnitLoadedEvent(result.nextAutoAssignedUnit)
                }, Consumer<Throwable> { error ->
                    onAttemptAutoAssignNextUnitLoadedEvent(null)
                })
            }
        }, Consumer<Throwable> { error ->
            if (complete) onAttemptAutoAssignNextUnitLoadedEvent(null)
        })
    }

    /**
     * Called after the last answer and also directly from startTest when nothing is left to
     * answer. A null unit means no next unit is passed on.
     */
    internal fun onAttemptAutoAssignNextUnitLoadedEvent(unit: HashMap<String, String>?) {
        val current = supportFragmentManager.findFragmentByTag("current") as VoxyActivityFragment?
        val t = supportFragmentManager.beginTransaction()
        if (current != null) t.remove(current)
        t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        // The completion fragment uses a different tag, so later lookups of "current" no longer
        // find a question fragment.
        t.replace(R.id.fragcontainer, AchievementTestCompleteFragment.createInstance(achievementTest!!, intent.getStringExtra("goal"), unit), "achievement_fragment").commitAllowingStateLoss()
    }
}
