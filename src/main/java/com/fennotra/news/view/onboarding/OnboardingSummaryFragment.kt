/*
 * Shows the end of onboarding. It posts the chosen level, pulses three placeholder images while
 * the active tracks load, then swaps in up to three goal images and names and reveals a button
 * that leads on. onCreate restores saved state or reads the arguments, and onActivityCreated picks
 * between the animated first run and an instant rebind after a restore. fuePost runs independently
 * of the animation: it stores the tracks and sets doneLoading, and the pulse loop checks that flag
 * at the end of each cycle before running the reveal in doneLoading(). A failed request shows a
 * retry dialog, and its dismissal runs fuePost again.
 */
package com.fennotra.news.view.onboarding

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.google.gson.Gson
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.scheduleIOUI
import com.fennotra.news.model.FueLevel
import com.fennotra.news.model.TrackListResponse
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.UpgradeActivity
import com.fennotra.news.view.fragment.VoxyFragment
import com.fennotra.news.view.fragment.fue.VoxyFueDialog
import okhttp3.ResponseBody
import org.jetbrains.anko.support.v4.browse

/**
 * Acts as its own listener for the compare button (onClick) and for the retry dialog (onDismiss),
 * so both flows come back into this instance.
 */
class OnboardingSummaryFragment : VoxyFragment(), View.OnClickListener, DialogInterface.OnDismissListener {

    private var header: TextView? = null
    private var textTwo: TextView? = null
    private var compareButton: Button? = null
    private var imageViewOne: ImageView? = null
    private var imageViewTwo: ImageView? = null
    private var imageViewThree: ImageView? = null
    private var goalImageViewOne: ImageView? = null
    private var goalImageViewTwo: ImageView? = null
    private var goalImageViewThree: ImageView? = null
    private var goalTextOne: TextView? = null
    private var goalTextTwo: TextView? = null
    private var goalTextThree: TextView? = null
    private var goalWrapperThree: View? = null
    private var goalWrapperTwo: View? = null
    /**
     * A tension of 10 makes the placeholders pop well past full size on entry; the tension of 1
     * below gives the goal images only a slight overshoot.
     */
    private val strongOvershoot = OvershootInterpolator(10F)
    private val mildOvershoot = OvershootInterpolator(1F)

    /**
     * Holds the pulse set so its own end listener can restart that same set until loading
     * finishes.
     */
    private var loader: AnimatorSet? = null
    private var fue: FueLevel? = null
    /**
     * Set by fuePost when tracks arrive and by doneLoading(). Read at the end of each pulse cycle
     * and by onCreateView and onActivityCreated to choose between the animated path and the
     * instant, restored layout.
     */
    var doneLoading = false
        private set
    /**
     * showGoals dereferences this with !!, so it must be non-null before any reveal; fuePost
     * assigns it before raising doneLoading, and onCreate restores it from JSON.
     */
    var tracks: TrackListResponse? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.onboarding_summary, container, false)
        header = root.findViewById<TextView>(R.id.text)
        textTwo = root.findViewById<TextView>(R.id.text2)
        imageViewOne = root.findViewById<ImageView>(R.id.image1)
        imageViewTwo = root.findViewById<ImageView>(R.id.image2)
        imageViewThree = root.findViewById<ImageView>(R.id.image3)
        goalImageViewOne = root.findViewById<ImageView>(R.id.goalimage1)
        goalImageViewTwo = root.findViewById<ImageView>(R.id.goalimage2)
        goalImageViewThree = root.findViewById<ImageView>(R.id.goalimage3)
        goalTextOne = root.findViewById<TextView>(R.id.goalText1)
        goalTextTwo = root.findViewById<TextView>(R.id.goalText2)
        goalTextThree = root.findViewById<TextView>(R.id.goalText3)
        goalWrapperThree = root.findViewById<View>(R.id.goalWrapper3)
        goalWrapperTwo = root.findViewById<View>(R.id.goalWrapper2)
        compareButton = root.findViewById<Button>(R.id.compareButton)

        compareButton?.setOnClickListener(this)
        // Before loading, the header stays invisible so the delayed fade in startLoadingAnimation
        // can reveal it. After loading, every goal view and the final header text are shown at
        // once, with no animation.
        if (!doneLoading) {
            header!!.visibility = View.INVISIBLE
        } else {
            goalImageViewOne!!.visibility = View.VISIBLE
            goalImageViewTwo!!.visibility = View.VISIBLE
            goalImageViewThree!!.visibility = View.VISIBLE
            header!!.visibility = View.VISIBLE
            goalTextOne!!.visibility = View.VISIBLE
            goalTextTwo!!.visibility = View.VISIBLE
            goalTextThree!!.visibility = View.VISIBLE

            textTwo!!.visibility = View.VISIBLE
            compareButton?.visibility = View.VISIBLE

            // Fills the course string's format argument with the first name held in preferences.
            header!!.text = String.format(resources.getString(R.string.onboarding_customcourse),
                    AppController.get().preferences.firstName)
        }
        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable("fueLevel", fue)
        outState.putBoolean("doneLoading", doneLoading)
        if (tracks != null) {
            // TrackListResponse is stored as a Gson JSON string and parsed back in onCreate.
            outState.putString("tracks", Gson().toJson(tracks, TrackListResponse::class.java))
        }
        super.onSaveInstanceState(outState)
    }

    override val fragmentName: String get() {
        return "Onboarding Summary"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            // Restores the state written by onSaveInstanceState; tracks are restored only when
            // their JSON was saved.
            fue = savedInstanceState.getSerializable("fueLevel") as FueLevel
            doneLoading = savedInstanceState.getBoolean("doneLoading")
            if (savedInstanceState.getString("tracks") != null) {
                tracks = Gson().fromJson(savedInstanceState.getString("tracks"), TrackListResponse::class.java)
            }
            doneLoading = savedInstanceState.getBoolean("doneLoading")
        } else {
            // On first creation the level comes from the arguments built by newInstance; the
            // "level" string put there is not read in this class.
            fue = arguments!!.getSerializable("fueLevel") as FueLevel?
        }
    }

    /**
     * Runs the reveal. The header fades out, then fades back in with the personalised text, and
     * that swap is skipped if the fragment is no longer visible. showGoals binds the data. The
     * final set then plays these steps in order: the goal images grow together, the placeholders
     * shrink together, textTwo fades in, and then the button fades in.
     */
    private fun doneLoading() {
        doneLoading = true
        val animator = ObjectAnimator.ofFloat(header, "alpha", 1f, 0f)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                if (!isVisible) {
                    return
                }
                header!!.text = String.format(resources.getString(R.string.onboarding_customcourse),
                        AppController.get().preferences.firstName)
                ObjectAnimator.ofFloat(header, "alpha", 0f, 1f).start()
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })
        animator.start()

        showGoals()

        val createAnimOne = getAnimatorForGoalImage(goalImageViewOne)
        val createAnimTwo = getAnimatorForGoalImage(goalImageViewTwo)
        val createAnimThree = getAnimatorForGoalImage(goalImageViewThree)
        val together = AnimatorSet()
        together.playTogether(createAnimOne, createAnimTwo, createAnimThree)

        val reverseCreateAnimOne = getReverseAnimatorForGoalImage(imageViewOne)
        val reverseCreateAnimTwo = getReverseAnimatorForGoalImage(imageViewTwo)
        val reverseCreateAnimThree = getReverseAnimatorForGoalImage(imageViewThree)
        val reverseTogether = AnimatorSet()
        reverseTogether.playTogether(reverseCreateAnimOne, reverseCreateAnimTwo, reverseCreateAnimThree)

        val finalSet = AnimatorSet()
        // A 0→0 alpha animation sets alpha to 0 right away, so making the view VISIBLE on the next
        // line does not flash it before its fade-in.
        ObjectAnimator.ofFloat(textTwo, "alpha", 0f, 0f).start()
        textTwo!!.visibility = View.VISIBLE
        if (compareButton != null) {
            ObjectAnimator.ofFloat(compareButton, "alpha", 0f, 0f).start()
            compareButton!!.visibility = View.VISIBLE

            // With the button present there are four sequential steps; without it the fade of
            // textTwo is the last step.
            finalSet.playSequentially(together, reverseTogether,
                    ObjectAnimator.ofFloat(textTwo, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(compareButton, "alpha", 0f, 1f))

        } else {
            finalSet.playSequentially(together, reverseTogether,
                    ObjectAnimator.ofFloat(textTwo, "alpha", 0f, 1f))
        }
        // childAnimations here are the top-level steps, so a 300 ms pause comes before each step.
        // With four steps that adds 1200 ms to the sequence.
        for (childAnim in finalSet.childAnimations) {
            childAnim.startDelay = 300
        }

        goalImageViewOne!!.visibility = View.VISIBLE
        goalImageViewTwo!!.visibility = View.VISIBLE
        goalImageViewThree!!.visibility = View.VISIBLE

        goalTextOne!!.visibility = View.VISIBLE
        // The goal names fade in at once, in parallel with the final set, and not as part of its
        // sequence.
        ObjectAnimator.ofFloat(goalTextOne, "alpha", 0f, 1f).start()
        goalTextTwo!!.visibility = View.VISIBLE
        ObjectAnimator.ofFloat(goalTextTwo, "alpha", 0f, 1f).start()
        goalTextThree!!.visibility = View.VISIBLE
        ObjectAnimator.ofFloat(goalTextThree, "alpha", 0f, 1f).start()

        finalSet.start()
    }

    /**
     * Grows a goal image from scale 0 to 1 over 500 ms with the mild overshoot, so it passes 1
     * slightly before settling.
     */
    private fun getAnimatorForGoalImage(imageView: View?): AnimatorSet {
        val set = AnimatorSet()
        set.playTogether(ObjectAnimator.ofFloat(imageView, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(imageView, "scaleY", 0f, 1f))
        for (childAnim in set.childAnimations) {
            childAnim.interpolator = mildOvershoot
            childAnim.duration = 500
        }
        return set
    }

    /**
     * Shrinks a view from scale 1 to 0 with the default duration; used for the placeholders and by
     * PicassoCallback.
     */
    fun getReverseAnimatorForGoalImage(imageView: View?): AnimatorSet {
        val set = AnimatorSet()
        set.playTogether(ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 0f),
                ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 0f))
        return set
    }

    /**
     * Timeline: the placeholders snap to scale 0 at once, then pop to full size at 300, 500 and
     * 700 ms with a strong overshoot. The header fades in from 600 ms over 800 ms, and the pulse
     * loop starts at 1200 ms.
     */
    private fun startLoadingAnimation() {
        // The no-argument Handler binds to the calling thread's looper; this method is reached
        // from onActivityCreated on the main thread.
        @Suppress("DEPRECATION")
        Handler().postDelayed({
            header!!.visibility = View.VISIBLE
            val fade = ObjectAnimator.ofFloat(header, "alpha", 0f, 1f)
            fade.duration = 800
            fade.start()
        }, 600)
        // From and to are both 0, so this only sets the scale to 0 so the pop-in starts from
        // nothing.
        getScaleAnimatorForImage(imageViewOne, 0f, 0f).start()
        getScaleAnimatorForImage(imageViewTwo, 0f, 0f).start()
        getScaleAnimatorForImage(imageViewThree, 0f, 0f).start()
        val one = AnimatorSet()
        val two = AnimatorSet()
        val three = AnimatorSet()

        one.interpolator = strongOvershoot
        one.startDelay = 300
        two.interpolator = strongOvershoot
        two.startDelay = 500
        three.interpolator = strongOvershoot
        three.startDelay = 700

        one.playTogether(ObjectAnimator.ofFloat(imageViewOne, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(imageViewOne, "scaleY", 0f, 1f))
        two.playTogether(ObjectAnimator.ofFloat(imageViewTwo, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(imageViewTwo, "scaleY", 0f, 1f))
        three.playTogether(ObjectAnimator.ofFloat(imageViewThree, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(imageViewThree, "scaleY", 0f, 1f))

        one.start()
        two.start()
        three.start()

        // Each pulse goes 1 → 1.1 → 1 in 300 ms, so one sequential cycle over the three images
        // takes 900 ms.
        val oneSet = getPulseAnimatorForImage(imageViewOne, 1f, 1.1f)
        val twoSet = getPulseAnimatorForImage(imageViewTwo, 1f, 1.1f)
        val threeSet = getPulseAnimatorForImage(imageViewThree, 1f, 1.1f)

        val l = AnimatorSet()
        loader = l
        l.playSequentially(oneSet, twoSet, threeSet)
        l.startDelay = 1200
        l.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            // keeps pulsing the images until the tracks have been loaded
            override fun onAnimationEnd(animator: Animator) {
                if (doneLoading) {
                    doneLoading()
                } else {
                    // Restarting replaces the initial 1200 ms delay, so later cycles follow each
                    // other more quickly.
                    loader!!.startDelay = 300
                    loader!!.start()
                }
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })

        // If loading had already finished, the reveal runs at once and the pulse loop is skipped.
        if (doneLoading) {
            doneLoading()
        } else {
            l.start()
        }
    }

    /**
     * Scales both axes together from x to y; the x and y parameters are the start and end scale,
     * not axes.
     */
    private fun getScaleAnimatorForImage(view: View?, x: Float, y: Float): AnimatorSet {
        val set = AnimatorSet()
        set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", x, y),
                ObjectAnimator.ofFloat(view, "scaleY", x, y))
        for (childAnim in set.childAnimations) {
            childAnim.interpolator = strongOvershoot
        }
        return set
    }

    /**
     * Builds one pulse: scale from x to y in 150 ms, then back from y to x in 150 ms. With 1f and
     * 1.1f the view grows 10% and returns in 300 ms.
     */
    private fun getPulseAnimatorForImage(view: View?,
                                         x: Float,
                                         y: Float): AnimatorSet {
        val fwd = AnimatorSet()
        val back = AnimatorSet()
        val complete = AnimatorSet()
        fwd.playTogether(ObjectAnimator.ofFloat(view, "scaleX", x, y),
                ObjectAnimator.ofFloat(view, "scaleY", x, y))
        back.playTogether(ObjectAnimator.ofFloat(view, "scaleX", y, x),
                ObjectAnimator.ofFloat(view, "scaleY", y, x))
        for (childAnim in fwd.childAnimations) {
            childAnim.duration = 150
        }
        for (childAnim in back.childAnimations) {
            childAnim.duration = 150
        }
        complete.playSequentially(fwd, back)
        return complete
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity!!.setTitle(getString(R.string.yourcourse))

        // On a first run the animation and the network work start together. After a restore, no
        // animation replays: the goal names and images are rebound from the saved tracks and the
        // placeholders are collapsed.
        if (!doneLoading) {
            startLoadingAnimation()
            fuePost()
        } else {
            // Restored path: no animation replays, the goal names and images are rebound from the
            // saved tracks and the placeholders are collapsed.
            showGoals()
            getScaleAnimatorForImage(imageViewOne, 0f, 0f).start()
            getScaleAnimatorForImage(imageViewTwo, 0f, 0f).start()
            getScaleAnimatorForImage(imageViewThree, 0f, 0f).start()
        }
    }

    /**
     * On a successful image load, shrinks the second child of the view's parent to scale 0. This
     * requires the view to sit in a ViewGroup with at least two children; load errors are ignored.
     */
    inner class PicassoCallback(val view: View?) : Callback {
        override fun onSuccess() {
            getReverseAnimatorForGoalImage((view!!.parent as ViewGroup).getChildAt(1)).start()
        }

        override fun onError(e: Exception) {

        }
    }

    /**
     * Binds the goals of at most the first three tracks, loading each full-colour PNG with
     * Picasso. An empty list changes nothing, one track hides wrappers two and three, two tracks
     * hide wrapper three, and any tracks past the third are ignored.
     */
    private fun showGoals() {
        val size = tracks!!.tracks!!.size
        if (size > 0) {
            var goal = tracks!!.tracks!![0].goal!!
            goalTextOne!!.text = goal.displayName
            Picasso.get().load(goal.imageUrls!!.imageUrl.png.fullColor)
                    .into(goalImageViewOne)

            if (size > 1) {
                goal = tracks!!.tracks!![1].goal!!
                goalTextTwo!!.text = goal.displayName
                Picasso.get().load(goal.imageUrls!!.imageUrl.png.fullColor)
                        .into(goalImageViewTwo)

                if (size > 2) {
                    goal = tracks!!.tracks!![2].goal!!
                    goalTextThree!!.text = goal.displayName
                    Picasso.get().load(goal.imageUrls!!.imageUrl.png.fullColor)
                            .into(goalImageViewThree)
                } else {
                    goalWrapperThree!!.visibility = View.GONE
                }
            } else {
                goalWrapperTwo!!.visibility = View.GONE
                goalWrapperThree!!.visibility = View.GONE
            }
        }
    }

    /**
     * Sends the level, then requests fresh preferences and fetches the active tracks. A failed
     * request or a null track list shows a non-cancelable retry dialog; dismissing it calls
     * fuePost again through onDismiss.
     */
    private fun fuePost() {
        // Chained calls: the level is sent first, and only on its success are preferences
        // requested and the active tracks fetched. A failure at either stage, or a null track
        // list, shows the retry dialog.
        Interactors.client.sendFue(fue!!)
                .scheduleIOUI()
                .subscribe({ response: ResponseBody? ->
                    VoxyApiHelper.requestPreferences()
                    Interactors.client.getActiveTracks()
                            .scheduleIOUI()
                            .subscribe({ tracks: TrackListResponse? ->
                                if (tracks != null) {
                                    // Onboarding is marked finished in the cache before the tracks
                                    // are stored. Setting doneLoading only raises the flag; the
                                    // pulse loop starts the reveal.
                                    AppController.get().cacheManager.setFinishedFue()
                                    // this. is needed because the lambda parameter shadows the
                                    // tracks property.
                                    this.tracks = tracks
                                    doneLoading = true
                                } else {
                                    showRetryDialog()
                                }
                            }, { _ -> showRetryDialog() })
                }, { _ -> showRetryDialog() })
    }

    private fun showRetryDialog() {
        // When the fragment has no activity, no dialog appears and no retry is scheduled.
        val manager = activity?.supportFragmentManager ?: return
        val d = VoxyFueDialog.newInstance(null, getString(R.string.failedTryAgain))
        d.setListener(this)
        d.setCTA(getString(R.string.retry))
        // Non-cancelable means back presses and outside touches do not dismiss it. Any dismissal
        // triggers onDismiss and another attempt.
        d.isCancelable = false
        d.show(manager, "voxy_dialog")
    }

    /**
     * Each dismissal reruns the whole chain, including sending the level again.
     */
    override fun onDismiss(dialogInterface: DialogInterface?) {
        fuePost()
    }

    /**
     * Logs completion. Premium and Samsung-flavor users go to a pending deep link, or to
     * GuideActivity with the back stack cleared above it; everyone else is logged as a compare
     * click and sent to UpgradeActivity. The activity finishes afterwards in every case except the
     * deep-link one.
     */
    override fun onClick(view: View?) {
        AppController.get().tracker.send(HitBuilders.EventBuilder()
                .setCategory("Onboarding")
                .setAction("Onboarding Complete")
                .setLabel("Onboarding Complete")
                .setValue(0).build())
        // this.view is the fragment's root view, not the clicked view parameter.
        val context = this.view!!.context.applicationContext as AppController
        val intent: Intent?
        if (context.isPremium || context.isSamsungFlavor) {
            if (AppController.get().deepLink != null) {
                val link = AppController.get().deepLink
                // The link is opened in a browser and cleared so it is used only once. The early
                // return skips finishing the activity.
                browse(link!!, false)
                AppController.get().deepLink = null
                return
            }
            intent = Intent(activity, GuideActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            AppController.get().tracker.send(HitBuilders.EventBuilder()
                    .setCategory("Onboarding")
                    .setAction("Onboarding Complete")
                    .setLabel("Onboarding Complete - Clicked Compare")
                    .setValue(0).build())
            // Here view is the clicked button passed into onClick.
            intent = Intent(view!!.context, UpgradeActivity::class.java).apply {
                putExtra("fromOnboarding", true)
                putExtra("showTrial", true)
                putExtra("previous screen", "onboarding")
            }
            startActivity(intent)
        }
        activity!!.finish()
    }

    companion object {
        const val NAME = "onboarding"

        /**
         * Stores the level under "fueLevel", which onCreate reads when there is no saved state.
         */
        fun newInstance(fue: FueLevel, level: String?): OnboardingSummaryFragment {
            val args = Bundle()
            args.putSerializable("fueLevel", fue)
            args.putString("level", level)
            val fragment = OnboardingSummaryFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
