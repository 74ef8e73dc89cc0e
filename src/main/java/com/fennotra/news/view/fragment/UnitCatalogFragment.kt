/*
 * Lists one organization's goals. The user can open an activated goal in the guide screen or ask
 * for a new goal to be activated. newInstance puts the goals and organization id into the
 * arguments, onCreate reads them back, and onCreateView gives the goals and a click listener to
 * the adapter. Activation is sent as a bus request, and the result comes back through
 * onActiveTrackResponseEvent. The @Subscribe methods run only while the base class keeps the
 * fragment registered on the bus, between onResume and onPause.
 */
package com.fennotra.news.view.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.analytics.HitBuilders
import com.squareup.otto.Subscribe
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.model.CatalogEvent
import com.fennotra.news.model.Goal
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.model.UnitListLoadedEvent
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.adapter.UnitCatalogAdapter
import java.io.Serializable

class UnitCatalogFragment : VoxyFragment() {

    private lateinit var mListView: ListView

    /**
     * These fields are set only from the arguments and stay null when the fragment has no bundle.
     */
    private var mGoals: List<Goal>? = null
    private var mOrganizationId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments

        if (bundle != null) {
            mGoals = bundle.getSerializable(KEY_GOALS) as List<Goal>
            mOrganizationId = bundle.getInt(KEY_ORG_ID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_catalog_goals, container, false)

        mListView = view.findViewById(R.id.list)
        mListView.emptyView = view.findViewById(R.id.empty)


        // The adapter starts with the goals from the arguments, and later loads replace its
        // contents through refreshUnitList.
        mListView.adapter = UnitCatalogAdapter(mGoals, CatalogOnClickListener(), activity as Activity)

        return view
    }

    inner class CatalogOnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // The tag holds the goal id as an Int, and the text tells an activated goal apart from
            // one that can still be activated.
            val button = v as TextView

            if (button.text == getString(R.string.activated)) {
                // The goal must be in the cache and have at least one progress, because the guide
                // resumes at the track of the first progress.
                val goal = AppController.get().cacheManager.goals!!.goals!!.firstOrNull { it.id == (v.tag as Int) }!!

                val lastAccessedUnit= goal.progresses[0].trackId

                val intent = Intent(activity, GuideActivity::class.java)
                        .putExtra("unit", lastAccessedUnit)
                // With CLEAR_TOP, an existing GuideActivity in the task is brought forward and the
                // activities above it are closed, so no second copy is stacked.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)

                return
            }

            val unitId = v.tag as Int

            // With 2 active tracks the request is posted at once, but with 3 a dialog gets the
            // unit id under "KEY_ACTIVATE_UNIT" instead.
            if (AppController.get().cacheManager.activeTrackSummaries.size < 3) {
                BusProvider.post(TrackEvent.SetActiveTrackRequestEvent(unitId))
            } else {
                val args = Bundle()
                args.putInt("KEY_ACTIVATE_UNIT", unitId)
                val manager = fragmentManager
                ActivateGoalDialogFragment().also {
                    it.arguments = args
                    it.show(manager!!, "TAG_DIALOG")
                }
            }
        }
    }

    @Subscribe
    fun onUnitListLoaded(event: UnitListLoadedEvent) {
        // The cached grouping is read by organization id, so mOrganizationId must have been set by
        // newInstance.
        val groupedGoals = AppController.get().cacheManager.groupedGoals
        (mListView.adapter as UnitCatalogAdapter)
                .refreshUnitList(groupedGoals.get(mOrganizationId!!))
    }

    @Subscribe
    fun onActiveTrackResponseEvent(event: TrackEvent.SetActiveTrackResponseEvent) {
        // On success the activation is logged, a toast confirms it and the guide opens at the new
        // track; on failure only a retry message is shown.
        if (event.isSuccess) {

            // This method is in charge of creating a new event sent to Google Analytics
            AppController.get().tracker.send(HitBuilders.EventBuilder()
                    .setCategory("Engagement")
                    .setAction("Activated Goal")
                    .setLabel("")
                    .setValue(0)
                    .build())

            Toast.makeText(activity, getString(R.string.new_unit_activated), Toast.LENGTH_LONG).show()

            val intent = Intent(activity, GuideActivity::class.java)
                    .putExtra("unit", event.trackId.toString())
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } else {
            Toast.makeText(activity, getString(R.string.error_try_again_later), Toast.LENGTH_LONG).show()
        }

    }

    @Subscribe
    fun onSwipeUnit(event: CatalogEvent.SwipeUnit) {
        // The loop scans the argument goals for the first id whose text equals event.id and
        // scrolls the list there; if nothing matches, the list does not move.
        for (i in 0 until mGoals!!.size) {
            if (mGoals!![i].id.toString() == event.id) {
                mListView.setSelection(i)
                break
            }
        }

    }

    companion object {
        private val KEY_GOALS = "KEY_GOALS"
        private val KEY_ORG_ID = "KEY_ORD_ID"

        /**
         * orgID must be non-null, and goals must be a Serializable list implementation.
         */
        fun newInstance(goals: List<Goal>, orgID: Int?): UnitCatalogFragment {
            val fragment = UnitCatalogFragment()

            val bundle = Bundle()
            bundle.putSerializable(KEY_GOALS, goals as Serializable)
            bundle.putInt(KEY_ORG_ID, orgID!!)

            fragment.arguments = bundle

            return fragment
        }
    }
}
