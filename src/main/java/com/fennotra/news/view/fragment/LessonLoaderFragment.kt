/*
 * Shows a lesson's activities as a staggered loading screen with a start button for each activity.
 * onCreateView reads the lesson through a Flowable subscription and fills up to three row views
 * from its activitySequence. loadingLoop then slides the rows in one at a time. revealActivity
 * enlarges the lesson's current activity and fades its description back in. Row weights animate
 * through WeightEvaluator, which writes each frame's value into the row's LinearLayout params.
 * currentState (rows revealed) and currentActivity (highlighted row) are saved and restored
 * through the instance-state Bundle, so a recreated view resumes where it stopped.
 */
package com.fennotra.news.view.fragment

import android.animation.FloatEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.crashlytics.android.Crashlytics
import com.fennotra.news.AppController
import com.fennotra.news.BuildConfig
import com.fennotra.news.R
import com.fennotra.news.datalayer.RActivity
import com.fennotra.news.datalayer.RLesson
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.datalayer.UserExperienceService
import com.fennotra.news.datalayer.UserExperienceServiceNow
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.Vars.EActivityType
import com.fennotra.news.view.activity.UpgradeActivity

import io.reactivex.disposables.Disposable

class LessonLoaderFragment : VoxyFragment(), View.OnClickListener {

    private var lesson: RLesson? = null
    private var mViewLessonResourceContainer: View? = null
    private lateinit var resourceHelper: ResourceHelper
    /**
     * Row views, one per shown activity (one or three), rebuilt on every onCreateView and indexed
     * the same way as activitySequence.
     */
    private val views = ArrayList<View>()
    /**
     * Number of rows already revealed, which is also the index of the next row loadingLoop
     * reveals.
     */
    private var currentState = 0
    private lateinit var result: View
    /**
     * Index of the highlighted row, or -1 until revealActivity first runs; onViewCreated uses it
     * to re-highlight after recreation.
     */
    private var currentActivity = -1
    /**
     * Disposed in onDestroyView so the lesson subscription does not outlive the view.
     */
    var lessonLoader : Disposable? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so views and lesson are already filled when the reveal sequence
        // starts.
        loadingLoop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.lessonloading, container, false)

        // The fragment must be created with a KEY_LESSON argument; a missing one throws here.
        val lessonId = arguments!!.getString("KEY_LESSON")!!
        // lesson is only set on a non-empty emission, and errors are dropped; the lesson!! uses
        // below expect a value to have arrived synchronously by then.
        lessonLoader = AppController.get().dataHelper.getLessonFlowable(lessonId).subscribe({ lessons ->
            if (lessons.size > 0)
                lesson = lessons!!.first()
        }, {})
        resourceHelper = ResourceHelper(lessonId)

        if (savedInstanceState != null) {
            currentState = savedInstanceState.getInt(KEY_STATE)
            currentActivity = savedInstanceState.getInt(KEY_CURRENT_ACTIVITY)
        }

        mViewLessonResourceContainer = view.findViewById(R.id.lesson_loading_resource_container)
        if (mViewLessonResourceContainer != null) {
            val mTxtTitle = mViewLessonResourceContainer!!.findViewById<TextView>(R.id.txt_lesson_loading_resource_title)
            mTxtTitle.text = resourceHelper.title
            resourceHelper.setPhotoUrl(mViewLessonResourceContainer!!.findViewById<View>(R.id.img_lesson_loading_resource_img) as ImageView)
        }

        // Cleared because a fragment can create its view more than once, and stale rows would
        // shift every index.
        views.clear()
        views.add(view.findViewById<View>(R.id.lesson_loading_one))

        // A single-activity lesson uses only the first row and hides the other two.
        if (lesson!!.activitySequence.size > 1) {
            views.add(view.findViewById<View>(R.id.lesson_loading_two))
            views.add(view.findViewById<View>(R.id.lesson_loading_three))
        } else {
            view.findViewById<View>(R.id.lesson_loading_two).visibility = View.GONE
            view.findViewById<View>(R.id.lesson_loading_three).visibility = View.GONE
        }

        if (!(view.context.applicationContext as AppController).isPremium && BuildConfig.allowUpgrade) {
            view.findViewById<View>(R.id.extendTrial).setOnClickListener(this)
        } else {
            view.findViewById<View>(R.id.extendTrial).visibility = View.GONE
        }

        view.findViewById<View>(R.id.nextLesson).setOnClickListener(this)

        // ++i both advances the loop and passes a 1-based number: i=0 calls setupView(views[0],
        // sequence[0], 1), then i becomes 1.
        var i = 0
        while (i < lesson!!.activitySequence.size && i < views.size) {
            setupView(views[i], lesson!!.activitySequence[i] as String, ++i)
        }

        result = view.findViewById(R.id.result)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        lessonLoader?.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // After recreation, re-highlight the row that was active before.
        if (currentActivity > -1) {
            revealActivity(currentActivity)
        }

    }

    /**
     * Highlights row index: earlier rows get their score via disableView, other rows hide their
     * description, and every row's weight animates after 300 ms. updateCurrentActivity makes the
     * rate prompt fire only when the highlighted index actually changes.
     */
    private fun revealActivity(index: Int) {
        val updateCurrentActivity = currentActivity != index
        currentActivity = index

        val interpolator = AccelerateDecelerateInterpolator()
        for (i in views.indices) {
            val view = views[i]
            if (i < index) {
                disableView(view, i)
            }
            val layoutParams = view.layoutParams as LinearLayout.LayoutParams
            if (i != index) {
                view.findViewById<View>(R.id.lesson_loading_activity_description_container).visibility = View.GONE
            }

            val weight: Float
            // Example: with a three-activity sequence and index 3 (lesson done), this is false.
            // Other rows then shrink to 0.5, the result panel grows from 0 to 1 and the resource
            // container shrinks from 1 to 0; these extra animators start once per row.
            if (lesson!!.isValid && lesson!!.activitySequence.isValid && index < lesson!!.activitySequence.size && index < 3) {
                weight = 1f
            } else {
                weight = .5f
                var animator = ValueAnimator.ofObject(WeightEvaluator(result), 0, 1f).setDuration(300)
                animator.interpolator = interpolator
                animator.startDelay = 300L
                animator.start()
                if (mViewLessonResourceContainer != null) {
                    animator = ValueAnimator.ofObject(WeightEvaluator(mViewLessonResourceContainer!!), 1, 0).setDuration(300)
                    animator.interpolator = interpolator
                    animator.startDelay = 300L
                    animator.start()
                }
            }

            // The highlighted row grows to weight 3, three times a normal row.
            val animator = ValueAnimator.ofObject(WeightEvaluator(view), layoutParams.weight, if (i == index) 3 else weight).setDuration(300)
            animator.interpolator = interpolator
            animator.startDelay = 300L
            animator.start()
        }


        // Guards the index, which equals views.size once every activity is finished.
        if (views.size > index) {
            run {
                // Title and description fade out from 500 ms to 800 ms, then fade back in at 900
                // ms, so the new layout appears with its text.
                val animator = ObjectAnimator.ofFloat(views[index].findViewById(R.id.txt_lesson_loading_activity_type_title), "alpha", 1f, 0f)
                animator.duration = 300L
                animator.startDelay = 500L
                animator.start()
            }

            var animator = ObjectAnimator.ofFloat(views[index].findViewById(R.id.lesson_loading_activity_description_container), "alpha", 1f, 0f)
            animator.duration = 300L
            animator.startDelay = 500L
            animator.start()

            views[index].postDelayed(Runnable {
                animator = ObjectAnimator.ofFloat(views[index].findViewById(R.id.lesson_loading_activity_description_container), "alpha", 0f, 1f)
                animator.duration = 300L
                animator.start()

                run {
                    val animator = ObjectAnimator.ofFloat(views[index].findViewById(R.id.txt_lesson_loading_activity_type_title), "alpha", 0f, 1f)
                    animator.duration = 300L
                    animator.start()
                }

                // The description container was hidden above for non-highlighted rows, so it is
                // made visible again along with the fade-in.
                views[index].findViewById<View>(R.id.lesson_loading_activity_description_container).visibility = View.VISIBLE
            }, 900)

        }

        if (updateCurrentActivity) {
            showRateThisAppDialogIfNecessary(index)
        }
    }

    /**
     * Counts a finished lesson when index reaches the end of the sequence (or the sequence is no
     * longer valid), but only while the app is unrated and Play Services are available. Every
     * fourth counted finish shows the dialog and resets the counter; for example, a stored 3
     * becomes 4, 4 % 4 == 0, so the dialog shows and the count goes back to 0.
     */
    private fun showRateThisAppDialogIfNecessary(index: Int) {
        if (!AppController.get().cacheManager.isAppRated && Utility.checkGooglePlayServices(activity)) {
            if (!lesson!!.activitySequence.isValid || lesson!!.activitySequence.size == index) {

                var completedLessons = AppController.get().cacheManager.finishedLessons
                AppController.get().cacheManager.finishedLessons = ++completedLessons
                if (completedLessons % 4 == 0) {
                    val resources = resources
                    AppController.get().cacheManager.finishedLessons = 0
                    val rateVoxyTitle = resources.getString(R.string.rateVoxyTitle,
                            resources.getString(R.string.app_name))
                    val rateMessage = resources.getString(R.string.rateAppMessage)
                    val dialogFragment = RateThisAppDialog.newInstance(
                            rateVoxyTitle,
                            rateMessage)
                    // FragmentManager throws IllegalStateException after state is saved; it is
                    // caught so the prompt is simply skipped.
                    try {
                        dialogFragment.show(fragmentManager!!, "rate_dialog")
                    } catch (ignored: IllegalStateException) {

                    }

                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When shown again after at least one row was revealed, the lesson's saved progress is
        // re-highlighted.
        if (!hidden && currentState > 0) {
            revealActivity(lesson!!.progress)
        }
    }

    /**
     * Self-scheduling loop: each pass waits TIME, reveals views[currentState], increments it and
     * calls itself again. With three rows, they appear at 500, 1000 and 1500 ms; the next pass
     * takes the else branch and highlights lesson.progress.
     */
    private fun loadingLoop() {
        try {
            if (currentState < lesson!!.activitySequence.size && currentState < views.size) {
                // The resource card slides in only on the first pass, not when the loop resumes
                // mid-way.
                if (currentState == 0 && mViewLessonResourceContainer != null) {
                    translateAnimation(mViewLessonResourceContainer!!, TIME)
                    mViewLessonResourceContainer!!.visibility = View.VISIBLE
                }

                Handler().postDelayed({
                    revealView(views[currentState], TIME)
                    currentState++
                    loadingLoop()
                }, TIME)
            } else {
                // every activity view is shown; highlight the lesson's current one
                revealActivity(lesson!!.progress)
            }
        } catch (e : IllegalStateException) {
            // A failure is logged and the first row is highlighted, so the screen still ends in a
            // usable state.
            Crashlytics.logException(e)
            revealActivity(0)
        }

    }

    private fun translateAnimation(v: View, duration: Long) {
        // Only delegates, so rows and the resource card share the same slide-in.
        honeycombAnimation(v, duration)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Both counters go into the Bundle so onCreateView can restore which rows are revealed and
        // which is highlighted.
        outState.putInt(KEY_STATE, currentState)
        outState.putInt(KEY_CURRENT_ACTIVITY, currentActivity)
        super.onSaveInstanceState(outState)
    }

    private fun honeycombAnimation(v: View, duration: Long) {
        // Slides the view in from 2000 px to its resting position.
        val animation = ObjectAnimator.ofFloat(v, "translationX", 2000f, 0f)
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.setDuration(duration).start()
    }

    /**
     * Shows the score of a row before the highlighted one, skipping rows with no matching entry in
     * activities. The percentage is truncated: 2 correct of 3 gives 66.67, which is shown as
     * "66%".
     */
    private fun disableView(v: View, index: Int) {
        if (index >= lesson!!.activities.size) {
            return
        }

        val fadeInAnimation = AnimationUtils.loadAnimation(AppController.get(), R.anim.fadein)
        val completionPercentage = (100.0 * ((lesson!!.activities[index] as RActivity).correctAnswers.toDouble() / (lesson!!.activities[index] as RActivity).totalAnswers)).toInt()

        val completed = v.findViewById<TextView>(R.id.txt_lesson_loading_activity_type_score)
        completed.text = completionPercentage.toString() + "%"
        completed.animation = fadeInAnimation
    }

    /**
     * Fills one row with its number, title, icon and instructions, and routes its start button to
     * onClick. If currentState >= index, the row was already revealed before recreation and is
     * shown at once (duration 0). With a restored currentState of 2, rows 1 and 2 appear
     * immediately and row 3 waits for loadingLoop.
     */
    private fun setupView(view: View, activitySlug: String, index: Int) {
        view.tag = "activated"
        val title = view.findViewById<TextView>(R.id.txt_lesson_loading_activity_type_title)
        title.text = index.toString() + ". " + getStringForActivityType(activitySlug)

        val modalityImage = view.findViewById<ImageView>(R.id.img_lesson_loading_activity_modality_img)
        modalityImage.setImageDrawable(getDrawableForActivityType(activitySlug))

        val instructions = view.findViewById<TextView>(R.id.txt_lesson_loading_activity_type_instructions)
        instructions.text = getInstructionsForType(view.context, EActivityType.getTypeForSlug(activitySlug))

        val startActivity = view.findViewById<Button>(R.id.btn_lesson_loading_activity_start)
        startActivity.setOnClickListener(this)

        if (currentState >= index) {
            revealView(view, 0)
        }
    }

    /**
     * Activity types not listed here get empty instructions.
     */
    private fun getInstructionsForType(context: Context, nextActivity: EActivityType): String {
        when (nextActivity) {
            EActivityType.WORDMATCH -> return context.getString(R.string.activity_wordmatch_description)
            EActivityType.VOXYTALKY -> return context.getString(R.string.activity_talkie_instructions)
            EActivityType.VOCABQUIZ -> return context.getString(R.string.activity_vocabquiz_description)
            EActivityType.MISSINGWORDS -> return context.getString(R.string.activity_wordblanks_description)
            EActivityType.READING_COMPREHENSION -> return context.getString(R.string.activity_readingcomp_description)
            EActivityType.MEMORYGAME -> return context.getString(R.string.activity_memorygame_description)
            EActivityType.SENTENCE_MIX -> return context.getString(R.string.activity_sentencemix_description)
            EActivityType.WORDSCRAMBLE -> return context.getString(R.string.activity_wordscramble_description)
            EActivityType.AUDIO_MATCH -> return context.getString(R.string.activity_audiomatch_description)
            EActivityType.LISTENINGCOMP -> return context.getString(R.string.activity_listeningcomp_description)
            EActivityType.IMAGETAGGER -> return context.getString(R.string.activity_imagetagger_description)
            EActivityType.BUBBLEGAME -> return context.getString(R.string.activity_wordpop_description)
            else -> return ""
        }
    }

    private fun revealView(v: View, duration: Long) {
        translateAnimation(v, duration)
        v.visibility = View.VISIBLE
    }

    private fun getDrawableForActivityType(eActivityType: String): Drawable {
        // Needs the fragment to be attached to an activity, and the resource id to resolve to a
        // drawable.
        return ContextCompat.getDrawable(activity!!, Utility.getResIdForActivityType(EActivityType.getTypeForSlug(eActivityType)))!!
    }

    private fun getStringForActivityType(eActivityType: String): String {
        return resources.getString(Utility.getTitleStringIdForActivityType(EActivityType.getTypeForSlug(eActivityType)))
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Starting an activity is handed to the parent, which must be a LessonLoadingFragment.
            R.id.btn_lesson_loading_activity_start -> (parentFragment as LessonLoadingFragment).onActivityLoadFinished()
            R.id.nextLesson -> {
                // Chooses the immediate sync when online and the service sync otherwise, then
                // closes the lesson screen either way.
                if (NetworkHelper.isOnline()) {
                    UserExperienceServiceNow.synchronize(context!!)
                } else {
                    UserExperienceService.synchronize(context!!)
                }

                activity!!.finish()
            }
            // compareBan chooses between the in-place paywall dialog and leaving for
            // UpgradeActivity.
            R.id.extendTrial -> if (AppController.get().compareBan) {
                val newFragment = VaguePaywallDialog()
                newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.InstitutionalDialogFragmentStyle)
                val ft = activity!!.supportFragmentManager.beginTransaction()
                newFragment.show(ft, "dialog")
            } else {
                startActivity(Intent(v.context, UpgradeActivity::class.java))
                activity!!.finish()
            }
        }
    }

    /**
     * Animator evaluator with a side effect: every frame writes the interpolated value into the
     * view's LinearLayout weight and reassigns the params so the layout is redone. Int endpoints
     * such as 0 and 1 work because FloatEvaluator reads them as floats.
     */
    private class WeightEvaluator(private val v: View) : FloatEvaluator() {

        override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Float {
            val result = super.evaluate(fraction, startValue, endValue)
            val params = v.layoutParams as LinearLayout.LayoutParams
            params.weight = result
            v.layoutParams = params
            return result
        }
    }

    companion object {

        /**
         * Bundle keys for currentState and currentActivity.
         */
        const val KEY_STATE = "KEY_STATE"
        const val KEY_CURRENT_ACTIVITY = "KEY_CURRENT_ACTIVITY"
        /**
         * Both the delay between row reveals in loadingLoop and the slide duration for those
         * reveals.
         */
        private const val TIME = 500L
    }

}
