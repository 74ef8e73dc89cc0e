/*
 * Shows curricula grouped under titles, with each row holding an enroll button and a name that
 * expands to show its units. Unit rows come from CurriculumUnitsAdapter and are added straight
 * into the row's units container rather than into a nested list. Tapping the name fetches the
 * units once and keeps them on the Curriculum, so later taps only toggle the rows. Enrolling calls
 * the client, refetches the curriculum, swaps it into groups through updateItem and calls
 * notifyDataSetChanged to rebind the rows.
 */
package com.fennotra.news.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.mixin.scheduleIOUI
import com.fennotra.news.model.Curriculum

/**
 * groups is held by reference, and updateItem edits its item lists in place; listener is handed to
 * every unit row's activate button.
 */
class CurriculaCatalogAdapter(private val groups: List<CurriculaTitle>, val context: Context, val listener: View.OnClickListener) : BaseExpandableListAdapter() {

    override fun getGroupCount() = groups.size

    override fun getGroup(groupPosition: Int) = groups[groupPosition]

    override fun getChildrenCount(groupPosition: Int) = groups[groupPosition].items!!.size

    override fun getChild(groupPosition: Int, childPosition: Int): Curriculum = groups[groupPosition].items!![childPosition]

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * Child ids restart at 0 in each group, so they repeat across groups, which is consistent with
     * hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, oldConvertView: View?, parent: ViewGroup): View {
        val convertView = oldConvertView ?: (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.curicula_adapter_header, parent, false)
        val view = convertView.findViewById<TextView>(R.id.header_tv)
        view.text = groups[groupPosition].title
        return convertView
    }

    @SuppressLint("SetTextI18n")
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, oldConvertView: View?, parent: ViewGroup): View {
        // A recycled row keeps its last click listeners, so both listeners are set again on every
        // bind and replace the previous curriculum's.
        var view = oldConvertView ?: (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.adapter_curriculum_catalog_parent_item, parent, false)
        val holder = ItemViewHolder(view)
        val curriculum = getChild(groupPosition, childPosition)
        holder.curriculumActivateButton.setOnClickListener {
            enrollUserInCurricula(curriculum)
        }

        when {
            // The first true flag decides how the button looks, and if no flag is true the button
            // keeps whatever it already had. Only the not-enrolled branch leaves it enabled.
            curriculum.isNotEnrolled -> {
                holder.curriculumActivateButton.setText(R.string.btn_curriculum_not_enroll)
                holder.curriculumActivateButton.isEnabled = true
                holder.curriculumActivateButton.setBackgroundResource(R.drawable.btn_material_with_border_and_background_as_primary_color)
                holder.curriculumActivateButton.setTextColor(ContextCompat.getColor(this.context, android.R.color.white))
            }
            curriculum.isEnrolled -> {
                holder.curriculumActivateButton.setText(R.string.btn_curriculum_enroll)
                holder.curriculumActivateButton.isEnabled = false
                holder.curriculumActivateButton.setTextColor(ContextCompat.getColor(this.context, R.color.primary))
                holder.curriculumActivateButton.setBackgroundResource(R.drawable.btn_material_with_border)
            }
            curriculum.isUnavailable -> {
                holder.curriculumActivateButton.setText(R.string.btn_curriculum_unavailable)
                holder.curriculumActivateButton.setBackgroundResource(R.drawable.btn_material_with_border_and_background_gray)
                holder.curriculumActivateButton.setTextColor(ContextCompat.getColor(this.context, android.R.color.white))
                holder.curriculumActivateButton.isEnabled = false
            }
            curriculum.isCompleted -> {
                holder.curriculumActivateButton.setText(R.string.btn_curriculum_completed)
                holder.curriculumActivateButton.isEnabled = false
                holder.curriculumActivateButton.setBackgroundResource(R.drawable.btn_material_without_border)
                holder.curriculumActivateButton.setTextColor(ContextCompat.getColor(this.context, R.color.bubble_green_color_dark))
            }
        }

        holder.name.text = curriculum.name
        // A recycled row may still hold another curriculum's unit rows; clearing them here makes
        // every bind, including the one after notifyDataSetChanged, start collapsed.
        holder.unitsListView.removeAllViews()

        // Units are fetched on first expand, then only toggled.
        holder.name.setOnClickListener {
            // An empty units list counts as not loaded, so a curriculum whose fetched goals are
            // empty is requested again on each tap.
            if (curriculum.units.isEmpty()) {
                holder.progress.visibility = View.VISIBLE
                context.executeRequest(Interactors.client.getCurriculaUnit(curriculum.id!!), {
                    holder.progress.visibility = View.GONE
                    curriculum.units = it!!.goals!!
                    expandUnits(holder, curriculum)
                })
            } else {
                expandUnits(holder, curriculum)
            }
        }

        return view
    }

    // Shows the unit rows if none are shown, otherwise removes them.
    internal fun expandUnits(holder: ItemViewHolder, curriculum: Curriculum) {
        // A new CurriculumUnitsAdapter on each call reads the current curriculum.units. The toggle
        // depends only on the container's child count: with 3 units, an empty container gets 3
        // rows, and the next call removes them.
        val unitsAdapter = CurriculumUnitsAdapter(curriculum, listener)
        if (holder.unitsListView.childCount == 0) {
            repeat(unitsAdapter.count) { i ->
                holder.unitsListView.addView(unitsAdapter.getView(i, null))
            }
        } else {
            holder.unitsListView.removeAllViews()
        }
    }


    @SuppressLint("ResourceAsColor")
    private fun enrollUserInCurricula(curriculum: Curriculum) {
        // The curriculum is refetched only after enrollment succeeds, and each failure shows its
        // own toast.
        Interactors.client.enrollUserInCurricula(curriculum.id!!).scheduleIOUI().subscribe(
                {
                    Interactors.client.getCurriculum(curriculum.id!!).scheduleIOUI().subscribe({
                        Toast.makeText(context, "Curriculum enrolled", Toast.LENGTH_LONG).show()
                        updateItem(curriculum, it)
                        notifyDataSetChanged()
                    }, {
                        Toast.makeText(context, "Error on update screen.", Toast.LENGTH_LONG).show()
                    })
                },
                {
                    Toast.makeText(context, "Error on enroll curricula.", Toast.LENGTH_LONG).show()
                })
    }

    /**
     * Returns the child index within the first group that holds curriculum (matched by equals), or
     * -1, and never returns the group index. For groups [[a, b], [c]] and c, the first group gives
     * -1 and the second gives 0, so c is replaced and 0 is returned.
     */
    internal fun updateItem(curriculum: Curriculum, newCurriculum: Curriculum): Int {
        var i = -1
        groups.forEach { g ->
            if (i == -1) {
                i = g.items!!.indexOf(curriculum)
                if (i != -1) {
                    g.items!![i] = newCurriculum
                }
            }
        }
        return i
    }

    /**
     * When no id matches it returns (0, 0), which looks the same as a match on the first child of
     * the first group.
     */
    fun getPosition(id: String): Pair<Int, Int> {
        groups.forEachIndexed { groupIndex, group ->
            group.items.forEachIndexed { childIndex, child ->
                if (child.id == id) {
                    return Pair(groupIndex, childIndex)
                }
            }
        }
        return Pair(0, 0)
    }
}
