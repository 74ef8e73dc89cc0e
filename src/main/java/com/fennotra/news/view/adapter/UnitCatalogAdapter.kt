/*
 * Binds a list of Goal objects to catalog rows, each showing an icon, a display name, a
 * description and an activate button, and recycles row views through a ParentViewHolder kept in
 * the view's tag. Each button carries its goal's id as a tag and shares one click listener, so the
 * listener can tell which goal was pressed. The button reads "activated" when the cached goal list
 * has a started goal with that id. refreshUnitList swaps in a new list and redraws.
 */
package com.fennotra.news.view.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.model.Goal

class UnitCatalogAdapter(mGoals: List<Goal>?, private val mListener: View.OnClickListener, val activity: Activity) : BaseAdapter() {
    private var mGoals: List<Goal>? = null
    private val mLayoutInflater: LayoutInflater

    init {
        this.mGoals = mGoals
        mLayoutInflater = LayoutInflater.from(AppController.get())
    }

    override fun getCount(): Int {
        return mGoals!!.size
    }

    override fun getItem(position: Int): Goal {
        return mGoals!![position]
    }

    override fun getItemId(position: Int): Long {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val goal = getItem(position)
        var holder: ParentViewHolder
        var view: View?
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // while leaving attachment to the list.
            view = mLayoutInflater.inflate(R.layout.adapter_unit_catalog_parent_item, parent, false)
            holder = ParentViewHolder()
            holder.icon = view!!.findViewById<View>(R.id.img_skill_units_catalog_icon) as ImageView?
            holder.category = view.findViewById<View>(R.id.txt_skill_units_catalog_category) as TextView?
            holder.description = view.findViewById<View>(R.id.txt_skill_units_catalog_description) as TextView?
            holder.activate = view.findViewById<View>(R.id.btn_skill_units_catalog_activate) as Button?
            view.tag = holder
        } else {
            view = convertView
            // A recycled row already holds the holder stored in its tag when it was first
            // inflated, so the lookups are skipped.
            holder = convertView.tag as ParentViewHolder
        }

        /*
         *  Reset activate button.
         */
        holder.activate!!.isEnabled = true
        // The goal id in the tag is what the shared listener and the check below read to identify
        // this row's goal.
        holder.activate!!.tag = goal.id
        val context = holder.activate!!.context
        // Colour and text are set again because a recycled row may still show the "activated" text
        // left by another goal.
        holder.activate!!.setTextColor(context.resources.getColor(R.color.primary))
        holder.activate!!.setText(R.string.activateGoal)
        holder.activate!!.setOnClickListener(mListener)

        // Only started goals from the cache count, and each is matched by equality against the tag
        // set above.
        val activatedGoals = AppController.get().cacheManager.goals!!.goals!!

        // If the cache holds goals with ids 5 (started) and 9 (not started), a row for goal 5
        // shows "activated" and a row for goal 9 keeps "activate". The button stays enabled with
        // its listener either way.
        for(activatedGoal in activatedGoals.filter { it.isStarted }) {
             if(activatedGoal.id == holder.activate?.tag ){
                 holder.activate!!.setText(R.string.activated)
                 break
             }
        }

        holder.category!!.text = goal.displayName
        holder.description!!.text = goal.description

        val imageUrl = goal.thumbnailImage
        ImageInteractor.setImage(imageUrl, holder.icon!!, centerCrop = true)

        return view
    }

    private class ParentViewHolder {
        internal var icon: ImageView? = null
        internal var category: TextView? = null
        internal var description: TextView? = null
        internal var activate: Button? = null
    }

    fun refreshUnitList(goals: List<Goal>?) {
        // A null list becomes an empty list, so count and lookups still work after a refresh.
        mGoals = goals ?: ArrayList()
        notifyDataSetChanged()
    }
}
