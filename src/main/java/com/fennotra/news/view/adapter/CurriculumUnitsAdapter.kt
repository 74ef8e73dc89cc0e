/*
 * Builds one row view per Goal of a curriculum for the catalog adapter to add into a container,
 * filling in each row's icon, name, description and activate button. It is a plain class, not a
 * list adapter: units is read from curriculum once at construction, and getView inflates a new
 * view on every call with no recycling. Every activate button shares the single listener passed in
 * and carries its unit id in its tag.
 */
package com.fennotra.news.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.model.Curriculum
import com.fennotra.news.model.Goal

class CurriculumUnitsAdapter(private val curriculum: Curriculum, private val mListener: View.OnClickListener) {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(AppController.get())
    val units: List<Goal> = curriculum.units

    val count: Int
        get() = units.size

    fun getItem(position: Int): Goal {
        return units[position]
    }

    fun getView(position: Int, parent: ViewGroup?): View {
        val convertView: View = layoutInflater.inflate(R.layout.adapter_unit_catalog_parent_item, parent, false)
        val holder = UnitViewHolder(convertView)
        convertView.tag = holder
        val item: Goal = getItem(position)

        holder.description.text = item.description
        setActivateButtonState(item, holder.unitActivateButton)
        setGroupIcon(holder, item)

        holder.name.text = item.displayName
        return convertView
    }

    /**
     * Defaults are set first and the checks below overwrite them in order, so a later match wins:
     * a goal that is both unavailable and complete ends up enabled with the retake text.
     */
    private fun setActivateButtonState(goal: Goal, activateButton: Button) {
        // Throws if progresses is empty. The first entry's unitId is what the shared listener can
        // read from the clicked view's tag.
        activateButton.tag = (goal.progresses[0]).unitId
        activateButton.setOnClickListener(mListener)
        activateButton.isEnabled = true
        activateButton.setText(R.string.activateGoal)
        activateButton.setTextColor(ContextCompat.getColor(activateButton.context, R.color.primary))

        if (goal.isActive) {
            activateButton.setText(R.string.activated)
        }

        if (goal.isUnavailable) {
            activateButton.isEnabled = false
            activateButton.setText(R.string.locked)
            activateButton.setTextColor(ContextCompat.getColor(activateButton.context, R.color.voxy_gray))
        }

        if (goal.isComplete) {
            activateButton.isEnabled = true
            activateButton.setText(R.string.retake_this_goal)
            // A completed goal gets the green color only when the whole curriculum is completed.
            if (curriculum.isCompleted) {
                activateButton.setTextColor(ContextCompat.getColor(activateButton.context, R.color.bubble_green_color_dark))
            } else {
                activateButton.setTextColor(ContextCompat.getColor(activateButton.context, R.color.primary))
            }
        }
    }

    private fun setGroupIcon(unitViewHolder: UnitViewHolder, goal: Goal) {
        // A complete goal shows a fixed check image instead of its thumbnailImage.
        if (goal.isComplete) {
            Picasso.get().load("https://static.example/unit-icons/green_check/full_color.png")
                    .into(unitViewHolder.icon)
        } else {
            Picasso.get().load(goal.thumbnailImage)
                    .into(unitViewHolder.icon)
        }
    }

    class UnitViewHolder(view: View) {
        /**
         * Each cast throws if the id resolves to a view of another type.
         */
        var icon: ImageView = view.findViewById<View>(R.id.img_skill_units_catalog_icon) as ImageView
        var name: TextView = view.findViewById<View>(R.id.txt_skill_units_catalog_category) as TextView
        var description: TextView = view.findViewById<View>(R.id.txt_skill_units_catalog_description) as TextView
        var unitActivateButton: Button = view.findViewById<View>(R.id.btn_skill_units_catalog_activate) as Button
    }
}
