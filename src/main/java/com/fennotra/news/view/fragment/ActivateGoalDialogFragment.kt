/*
 * Offers to drop an already started goal so that another track can be activated. onCreateView
 * lists up to three cached started goals, and each gets a remove button bound to that goal's first
 * unit progress. A click stores that unit in unitToDelete, shows a progress dialog and deletes its
 * active track. Only after the delete succeeds does it activate the track id from the arguments,
 * log an analytics event and open GuideActivity. If either request fails, it shows a toast and
 * dismisses the progress dialog.
 */
package com.fennotra.news.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.analytics.HitBuilders
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.UnitProgresses
import com.fennotra.news.view.activity.GuideActivity

class ActivateGoalDialogFragment : VoxyDialogFragment() {

    private var unitToDelete: UnitProgresses? = null
    private var mProgressDialog: VoxyProgressDialog? = null
    /**
     * The track to activate, read from KEY_ACTIVATE_UNIT; Bundle.getInt yields 0 when the key is
     * absent.
     */
    private var mTrackIdToActivate: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.dialog_activate_goals_fragment, container, false)

        mTrackIdToActivate = arguments!!.getInt(KEY_ACTIVATE_UNIT)

        val startedGoals = AppController.get().cacheManager.startedGoals

        dialog?.setTitle(getString(R.string.notSoFast))
        rootView.findViewById<View>(R.id.btn_goal_nevermind).setOnClickListener { dismiss() }

        // With nothing cached, the dialog shows an error toast and dismisses itself, yet the
        // inflated view is still returned because onCreateView must return one.
        if (startedGoals.isEmpty()) {
            Toast.makeText(requireActivity(), R.string.error_something_wrong, Toast.LENGTH_SHORT).show()
            dismiss()
            return rootView
        }

        rootView.findViewById<TextView>(R.id.txt_goal_title_one).text = startedGoals[0].displayName
        rootView.findViewById<Button>(R.id.btn_goal_remove_one)
            .setOnClickListener(ShuffleGoalOnClickListener(startedGoals[0].progresses[0] as UnitProgresses))

        // Rows fill in order and stop at the cache size: one goal fills only the first row, and
        // goals past the third are not shown.
        if (startedGoals.size == 1) {
            return rootView
        }

        rootView.findViewById<TextView>(R.id.txt_goal_title_two).text = startedGoals[1].displayName
        rootView.findViewById<Button>(R.id.btn_goal_remove_two)
            .setOnClickListener(ShuffleGoalOnClickListener(startedGoals[1].progresses[0] as UnitProgresses))

        if (startedGoals.size == 2) {
            return rootView
        }

        rootView.findViewById<TextView>(R.id.txt_goal_title_three).text = startedGoals[2].displayName
        rootView.findViewById<Button>(R.id.btn_goal_remove_three)
            .setOnClickListener(ShuffleGoalOnClickListener(startedGoals[2].progresses[0] as UnitProgresses))

        return rootView
    }

    private fun shuffleGoals() {
        showProgressDialog()
        removeTrackRequest()
    }

    private fun removeTrackRequest() {
        executeRequest(
            Interactors.client.deleteActiveTrack(unitToDelete!!.unitId, unitToDelete!!.trackId),
            {
                // Activation is chained inside the delete's success callback, so the new track is
                // set only after a slot has been freed.
                addTrackRequest(mTrackIdToActivate)
            },
            {
                Toast.makeText(requireActivity(), R.string.error_try_again_later, Toast.LENGTH_SHORT).show()
                mProgressDialog!!.dismiss()
            }
        )

    }

    private fun addTrackRequest(unitId: Int) {
        executeRequest(
            Interactors.client.setActiveTrack(unitId),
            {
                val tracker = AppController.get().tracker
                tracker.send(
                    HitBuilders.EventBuilder()
                        .setCategory("Engagement")
                        .setAction("Activated Unit")
                        .setLabel(Integer.toString(mTrackIdToActivate))
                        .setValue(0L)
                        .build())
                Toast.makeText(
                    activity, getString(R.string.new_unit_activated),
                    Toast.LENGTH_LONG).show()
                val intent = Intent(activity, GuideActivity::class.java)
                intent.putExtra("unit", mTrackIdToActivate.toString())
                // CLEAR_TOP reuses an existing GuideActivity in the task and closes any activities
                // above it.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                activity!!.startActivity(intent)
            },
            {
                Toast.makeText(requireActivity(), R.string.error_try_again_later, Toast.LENGTH_SHORT).show()
                mProgressDialog!!.dismiss()
            }
        )
    }

    private fun showProgressDialog() {
        val bundle = Bundle()
        bundle.putString("KEY_MESSAGE", this.getString(R.string.pleasewait))
        mProgressDialog = VoxyProgressDialog()
        mProgressDialog!!.arguments = bundle
        // TAG_DIALOG names the progress dialog in the fragment manager. The instance is kept in
        // mProgressDialog so that the failure callbacks can dismiss it.
        mProgressDialog!!.show(fragmentManager!!, TAG_DIALOG)
    }

    inner class ShuffleGoalOnClickListener(val unitProgresses: UnitProgresses) : View.OnClickListener {

        override fun onClick(v: View) {
            // unitToDelete must be set before shuffleGoals, because removeTrackRequest reads its
            // unitId and trackId.
            unitToDelete = unitProgresses
            shuffleGoals()
        }
    }

    companion object {

        const val KEY_ACTIVATE_UNIT = "KEY_ACTIVATE_UNIT"
        const val TAG_DIALOG = "TAG_DIALOG"
    }

}
