/*
 * Shows the lesson-loading screen. The right pane holds a LessonLoaderFragment given the lesson
 * id, and the left pane, only if the layout has one, holds a ResourceLoadingFragment. The lesson
 * comes from a subscription started in onCreate, and the children are added in onActivityCreated.
 * Tags stop duplicate children after recreation. The hidden state is saved and restored, and hide
 * changes are passed on to the right child. onActivityLoadFinished returns control to the host
 * activity.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.datalayer.RLesson
import com.fennotra.news.view.activity.ActivitySequenceActivity
import io.reactivex.disposables.Disposable

class LessonLoadingFragment : VoxyFragment() {

    /**
     * Set by the subscription to the first result; it stays null until a non-empty result arrives.
     */
    private var lesson: RLesson? = null
    /**
     * Kept so that onDestroy can stop the subscription.
     */
    var lessonLoader: Disposable? = null
    private var isMidActivity: Boolean = false
    private var mLessonLoaderFragment: LessonLoaderFragment? = null
    var correct: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hides this fragment again after recreation if it was hidden when its state was saved.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_IS_HIDDEN)) {
            fragmentManager!!.beginTransaction().hide(this).commit()
        }

        isMidActivity = arguments!!.getBoolean(KEY_IS_MID_ACTIVITY, false)
        // The arguments must contain KEY_LESSON, or the !! throws. Empty results leave the lesson
        // unchanged, and errors are ignored.
        lessonLoader = AppController.get().dataHelper.getLessonFlowable(arguments!!.getString(KEY_LESSON)!!)
                .subscribe(
                        { results ->
                            if (results.size > 0) {
                                lesson = results.first()
                            }
                        }) { throwable -> }
    }

    override fun onDestroy() {
        lessonLoader?.dispose()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lesson_info_container, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_IS_MID_ACTIVITY, isMidActivity)
        outState.putBoolean(KEY_IS_HIDDEN, isHidden)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Child fragments are restored with the child manager, so this tag lookup keeps a second
        // copy from being added.
        if (childFragmentManager.findFragmentByTag(TAG_RIGHT_SIDE) == null) {
            val args = Bundle()
            // Precondition: the subscription must have set the lesson by this point; otherwise
            // lesson!! throws.
            args.putString(KEY_LESSON, lesson!!.id)
            mLessonLoaderFragment = LessonLoaderFragment()
            mLessonLoaderFragment!!.arguments = args

            childFragmentManager.beginTransaction().add(
                    R.id.rightPane,
                    mLessonLoaderFragment!!,
                    LessonLoadingFragment.TAG_RIGHT_SIDE
            ).commit()
        }

        // If this screen is using the left pane
        if (view!!.findViewById<View>(R.id.leftPane) != null) {

            // Don't re-add the fragment if it is already attached
            if (childFragmentManager.findFragmentByTag(TAG_LEFT_SIDE) == null) {
                val f = ResourceLoadingFragment()
                if (savedInstanceState != null) {
                    // The saved mid-activity flag is read back only on this path, when the left
                    // child is added fresh.
                    isMidActivity = savedInstanceState.getBoolean(KEY_IS_MID_ACTIVITY)
                }
                childFragmentManager.beginTransaction()
                        .add(
                                R.id.leftPane,
                                f,
                                LessonLoadingFragment.TAG_LEFT_SIDE
                        )
                        .commit()
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Expects the right child to exist already; if it has not been added yet, the !! throws.
        val f = childFragmentManager.findFragmentByTag(LessonLoadingFragment.TAG_RIGHT_SIDE)!!
        f.onHiddenChanged(hidden)
    }

    /**
     * The host must be an ActivitySequenceActivity, or the cast fails.
     */
    fun onActivityLoadFinished() {
        (activity as ActivitySequenceActivity).startActivityParsing()
    }

    companion object {

        /**
         * These keys are used both for the arguments and for the saved instance state.
         */
        const val KEY_LESSON = "KEY_LESSON"
        const val KEY_IS_MID_ACTIVITY = "KEY_IS_MID_ACTIVITY"
        const val KEY_IS_HIDDEN = "KEY_IS_HIDDEN"

        private const val TAG_LEFT_SIDE = "TAG_LEFT_SIDE"
        private const val TAG_RIGHT_SIDE = "TAG_RIGHT_SIDE"
    }
}
