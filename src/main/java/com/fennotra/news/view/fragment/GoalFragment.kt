/*
 * Shows a goal card for one track: when the view is created it queries the stored track summary
 * named by the ARG_TRACK argument, parses its JSON into mTrackSummary and, if the fragment is
 * visible, fills in the titles, resource image, swap button and a progress percentage. onResume
 * repeats that refresh once a summary exists. updateAll replaces the resource helper before
 * filling the views, so the swap-button and image checks read the new helper's state. The swap
 * button spins while the data layer swaps the track, and both outcomes stop the spin. Touching the
 * progress bar or refreshing fades the percentage text in, then fades it out a second later.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.datalayer.RTrackSummary
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.model.TrackSummary

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.realm.RealmResults

class GoalFragment: VoxyFragment() {

    private var mGoalTitleTxt: TextView? = null
    private var mGoalResourceTitleTxt: TextView? = null
    private var mGoalProgressBarText: TextView? = null

    private var mGoalResourceAchievementImg: ImageView? = null
    private var mGoalResourceImg: ImageView? = null
    private var mGoalResourceSwapImg: ImageView? = null

    private var mGoalProgressBar: ProgressBar? = null

    /**
     * Set while the fade-in/fade-out sequence runs, so repeated touches or refreshes do not
     * restart it; it is cleared only when the fade-out ends.
     */
    private var isProgressBarAnimated = false

    /**
     * Null until the query emits a non-empty result. Every update method dereferences it with !!,
     * so they may run only after it is set.
     */
    private var mTrackSummary: TrackSummary? = null

    private var resourceHelper: ResourceHelper? = null

    private var disposable: Disposable? = null

    override val fragmentName: String get() {
        return "Goal Card"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps fields such as mTrackSummary when the activity is
        // recreated, so onResume can refresh without waiting for the query again.
        this.retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_goal, container, false)

        mGoalTitleTxt = view.findViewById(R.id.goal_title)
        mGoalResourceTitleTxt = view.findViewById(R.id.goal_resource_title)
        mGoalResourceImg = view.findViewById(R.id.goal_resource_image)
        mGoalResourceAchievementImg = view.findViewById(R.id.goal_resource_achievement_image)
        mGoalProgressBarText = view.findViewById(R.id.txt_goal_complete)
        mGoalProgressBar = view.findViewById(R.id.progress_goal_complete)
        // Returning false leaves the touch unconsumed. Each touch only tries the fade animation,
        // and the attempt is ignored while one is already running.
        mGoalProgressBar!!.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                animateGoalProgress()
                return false
            }
        })

        mGoalResourceSwapImg = view.findViewById(R.id.img_swap_resource)
        mGoalResourceSwapImg?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Once the helper reports user experience, the button hides itself and no swap
                // happens. Offline taps do nothing and show no message.
                if (resourceHelper != null && resourceHelper!!.isThereUserExperience) {
                    mGoalResourceSwapImg!!.visibility = View.INVISIBLE
                    return
                } else if (!NetworkHelper.isOnline()) {
                    return
                }
                if (mTrackSummary != null) {
                    startImageAnimation()
                    swapTrack(mTrackSummary!!.id)
                }
            }
        })

        val goalResourceImageContainer = view.findViewById<RelativeLayout>(R.id.goal_resource_image_container)
        goalResourceImageContainer.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {

                // Tapping the image area only posts a start-track event; this fragment does
                // nothing else with it.
                BusProvider.post(TrackEvent.StartTrackClickEvent())

            }
        })

        val helper = AppController.get().dataHelper
        // The arguments must hold ARG_TRACK, or the !! throws. The error consumer is empty, so a
        // failed query leaves the views unfilled.
        helper.getTrackSummary(arguments!!.getString(ARG_TRACK)!!).subscribe(object: Consumer<RealmResults<RTrackSummary>>{
            override fun accept(track: RealmResults<RTrackSummary>) {
                if (!track.isEmpty()) {
                    val gson = Gson()
                    val rtrack = track.first()
                    mTrackSummary = gson.fromJson<TrackSummary>(rtrack!!.summary, TrackSummary::class.java)

                    // The summary is kept even when the fragment is not visible, so onResume can
                    // apply it later.
                    if(!isVisible) return
                    updateAll()
                }
            }

        }, object: Consumer<Throwable> {
            override fun accept(throwable: Throwable?) {
            }
        })

        return view
    }

    override fun onResume() {
        super.onResume()

        if(mTrackSummary != null)
            updateAll()
    }

    private fun updateAll(){
        updateResourceHelper()
        setupViewData()
        updateGoalProgress()

        animateGoalProgress()
    }

    private fun updateResourceHelper() {
        if (resourceHelper != null)
            resourceHelper!!.unsubscribe()

        // A new helper is built on every refresh, keyed by the current resource id. The old one is
        // unsubscribed first, so only one helper drives the views.
        resourceHelper = ResourceHelper(mTrackSummary!!.currentResource!!.id)

        if (disposable != null && !disposable!!.isDisposed())
            disposable!!.dispose()

        resourceHelper?.subscribeOnLoading?.subscribe(object: Consumer<Int>{
            override fun accept(integer: Int?) {
                // loading state 1 hides the swap button
                mGoalResourceSwapImg!!.visibility = if (integer != null && integer == 1)
                    View.INVISIBLE
                else
                    mGoalResourceSwapImg!!.visibility

            }

        })

    }

    private fun swapTrack(id: String) {
        AppController.get().dataHelper.swapTrackSummary(id).subscribe(object: Consumer<TrackSummary> {
            override fun accept(trackSummary: TrackSummary?) {
                // The returned summary is not applied here; success only stops the spin.
                stopImageAnimation()
            }
        }, object: Consumer<Throwable> {
            override fun accept(throwable: Throwable?) {
                stopImageAnimation()
                Toast.makeText(activity,
                        getString(R.string.failedTryAgain), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun setupViewData() {
        mGoalTitleTxt!!.text = mTrackSummary!!.goalName

        mGoalResourceTitleTxt!!.text = mTrackSummary!!.currentResource!!.title
        // With an achievement test ready, the achievement image replaces the resource image. The
        // title becomes the achievement-test text, and the goal name moves to the resource-title
        // line, overwriting both values set above.
        if (mTrackSummary!!.achievementTestReady) {
            //textview backing image for feather
            mGoalResourceAchievementImg!!.visibility = View.VISIBLE
            //resource image
            mGoalResourceImg!!.visibility = View.GONE
            mGoalTitleTxt!!.text = getString(R.string.achievement_test)
            mGoalResourceTitleTxt!!.text = mTrackSummary!!.goalName
        } else {
            mGoalResourceAchievementImg!!.visibility = View.INVISIBLE
            setResourceImage()
        }

        // swappable must be non-null. A null helper passes both helper checks, so before any
        // helper exists only swappability and the achievement flag decide.
        if (mTrackSummary!!.currentResource!!.swappable!! 
                && !mTrackSummary!!.achievementTestReady
                && (resourceHelper == null || !resourceHelper!!.isThereUserExperience) 
                && (resourceHelper == null || resourceHelper!!.loadingState != 1)
                ) {
            mGoalResourceSwapImg!!.visibility = View.VISIBLE
            mGoalResourceSwapImg!!.isEnabled = true
        } else {
            mGoalResourceSwapImg!!.visibility = View.INVISIBLE
        }
    }

    private fun updateGoalProgressOffline() {
        //show the progress offline
        val lessonCount = (mTrackSummary!!.totalLessonCount + 1).toDouble()
        val progress = Math.round(mTrackSummary!!.currentResource!!.lessonOffset!! / lessonCount * 100).toInt()

        mGoalProgressBar!!.progress = progress
        mGoalProgressBarText!!.text = progress.toString() + getString(R.string.percent_complete)
    }

    /**
     * Progress always comes from the offline calculation.
     */
    private fun updateGoalProgress() {
        updateGoalProgressOffline()
    }

    private fun setResourceImage() {
        // loading states 0 and 4 let the resource helper set the image
        if (resourceHelper == null || (resourceHelper!!.loadingState != 0 &&
                resourceHelper!!.loadingState != 4)) {
            val picture = Picasso.get().load(mTrackSummary!!.currentResource!!.photoUrl)
            picture.into(mGoalResourceImg!!)
        } else {
            resourceHelper!!.setPhotoUrl(mGoalResourceImg!!)
        }

    }

    private fun startImageAnimation() {
        mGoalResourceSwapImg!!.startAnimation(AnimationUtils.loadAnimation(AppController.get(),
                R.anim.rotate))
    }

    private fun stopImageAnimation() {
        mGoalResourceSwapImg!!.clearAnimation()
    }

    private fun animateGoalProgress() {
        if (!isProgressBarAnimated) {
            isProgressBarAnimated = true
            mGoalProgressBarText!!.visibility = View.VISIBLE
            // The fade-in and the one-second delay start together, so the fade-out begins 1000 ms
            // after the fade-in starts.
            mGoalProgressBarText!!.startAnimation(AnimationUtils.loadAnimation(AppController.get(), R.anim.fadeinslow))
            // Handler() binds to the calling thread's looper, here the main thread, so the delayed
            // fade-out runs on the UI thread.
            Handler().postDelayed(object:Runnable{
                override fun run() {
                    val anim = AnimationUtils.loadAnimation(AppController.get(), R.anim.fade_out)
                    anim.setAnimationListener(object: Animation.AnimationListener{
                        // Hiding the text and clearing the flag here allows the next touch or
                        // refresh to replay the sequence.
                        override fun onAnimationEnd(animation: Animation) {
                            mGoalProgressBarText!!.visibility = View.GONE
                            isProgressBarAnimated = false
                        }

                        override fun onAnimationRepeat(animation: Animation) {

                        }

                        override fun onAnimationStart(animation: Animation) {

                        }

                    })
                    mGoalProgressBarText!!.startAnimation(anim)
                }
            }, 1000)

        }
    }

    companion object {
        /**
         * Argument key for the track identifier passed to getTrackSummary.
         */
        const val ARG_TRACK = "ARG_TRACK"
    }

}
