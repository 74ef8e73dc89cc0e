/*
 * Shows assigned and public curricula as groups of an expandable list and turns a tap on a unit's
 * button into opening its guide or activating it. newInstance packs the lists into arguments,
 * onCreate reads them back, and onCreateView sorts each list and hands both to setListViewAdapter.
 * The adapter and list view it stores are later used by the bus handler, which scrolls to a swiped
 * item. Clicks go to CatalogOnClickListener, which branches on the button text and on the cached
 * count of active tracks.
 */
package com.fennotra.news.view.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView

import com.squareup.otto.Subscribe
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.model.CatalogEvent
import com.fennotra.news.model.Curricula
import com.fennotra.news.model.Curriculum
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.adapter.CurriculaCatalogAdapter
import com.fennotra.news.view.adapter.CurriculaTitle

class CurriculaCatalogFragment : VoxyFragment() {
    private lateinit var curriculaCatalogAdapter: CurriculaCatalogAdapter
    private lateinit var curriculaListView: ExpandableListView
    private var curricula: Curricula? = null
    private var publicCurricula: Curricula? = null
    private var mOrganizationId: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Each value may be null, since newInstance stores whatever Curricula it was given.
            curricula = arguments!!.getSerializable(KEY_CURRICULA) as Curricula?
            publicCurricula = arguments!!.getSerializable(KEY_PUBLIC_CURRICULA) as Curricula?
            mOrganizationId = arguments!!.getInt(KEY_ORG_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_curricula, container, false)
        curriculaListView = view.findViewById(R.id.recycler)
        // If both are null or empty, no adapter is ever assigned. onSwipeCurricula then reads an
        // unset lateinit field, so it relies on this branch having run.
        if (publicCurricula?.isNotEmpty() == true || curricula?.isNotEmpty() == true) {
            // enrolled courses are listed first
            setListViewAdapter(curricula?.curricula?.sortedBy { !it.isEnrolled }, publicCurricula?.curricula?.sortedBy { !it.isEnrolled })
        }

        return view
    }

    /**
     * Adds one group per non-empty list, assigned before public. For example, with only public
     * courses present there is a single "More Courses" group at index 0.
     */
    private fun setListViewAdapter(curricula: List<Curriculum>?, publicCurricula: List<Curriculum>?) {
        val strings = ArrayList<CurriculaTitle>()
        if (curricula != null && curricula.isNotEmpty()) {
            strings.add(CurriculaTitle("Assigned Courses", curricula.toMutableList()))
        }
        if (publicCurricula != null && publicCurricula.isNotEmpty()) {
            strings.add(CurriculaTitle("More Courses", publicCurricula.toMutableList()))
        }
        curriculaCatalogAdapter = CurriculaCatalogAdapter(strings, this.activity!!, CatalogOnClickListener())
        curriculaListView.setAdapter(curriculaCatalogAdapter)
        // Expands every group so all units are visible without tapping a header.
        for (i in 0 until curriculaCatalogAdapter.groupCount) {
            curriculaListView.expandGroup(i)
        }
    }

    @Subscribe
    fun onSwipeCurricula(swipeCurriculaEvent: CatalogEvent.SwipeCurriculaEvent) {
        // The adapter maps the event id to a group and child index pair. Selecting that child also
        // scrolls to it and expands its group.
        val inSortedList = curriculaCatalogAdapter.getPosition(swipeCurriculaEvent.id)
        curriculaListView.setSelectedChild(inSortedList.first, inSortedList.second, true)
    }

    inner class CatalogOnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val textView = v as TextView
            // Text equal to the activated string means the unit is already active. The tap then
            // opens GuideActivity with the tag's unit id as a string extra.
            if (textView.text == getString(R.string.activated)) {
                val intent = Intent(this@CurriculaCatalogFragment.activity, GuideActivity::class.java)
                val message = intent.putExtra("unit", (textView.tag as Int).toString())
                message.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(message)
            } else {
                val unitId = textView.tag as Int
                // With fewer than three active tracks the unit is activated directly. Otherwise
                // the dialog is shown and receives the unit id.
                if (AppController.get().cacheManager.activeTrackSummaries.size < 3)
                    BusProvider.post(TrackEvent.SetActiveTrackRequestEvent(unitId))
                else {
                    val bundle = Bundle()
                    bundle.putInt("KEY_ACTIVATE_UNIT", unitId)
                    val fm = fragmentManager
                    val dialog = ActivateGoalDialogFragment()
                    dialog.arguments = bundle
                    dialog.show(fm!!, "TAG_DIALOG")
                }
            }
        }
    }

    companion object {
        private const val KEY_CURRICULA = "KEY_CURRICULA"
        private const val KEY_PUBLIC_CURRICULA = "KEY_PUBLIC_CURRICULA"
        /**
         * The stored key string differs from the constant's name. Only these constants read and
         * write it, so the two stay consistent.
         */
        private const val KEY_ORG_ID = "KEY_ORD_ID"

        fun newInstance(publicCurricula: Curricula?, curricula: Curricula?, orgID: Int?): CurriculaCatalogFragment {
            val fragment = CurriculaCatalogFragment()
            val args = Bundle()
            args.putSerializable(KEY_CURRICULA, curricula)
            args.putSerializable(KEY_PUBLIC_CURRICULA, publicCurricula)
            // A null orgID throws here, so callers must always pass a value.
            args.putInt(KEY_ORG_ID, orgID!!)
            fragment.arguments = args
            return fragment
        }
    }
}
