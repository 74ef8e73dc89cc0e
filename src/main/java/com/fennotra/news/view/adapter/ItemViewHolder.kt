/*
 * Holds the views of one child row in an expandable RecyclerView list: a name label, an activate
 * button, a container for unit views and a progress bar. Each is looked up once, when the holder
 * is created.
 */
package com.fennotra.news.view.adapter

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.fennotra.news.R

class ItemViewHolder(view: View) : ChildViewHolder(view) {

    var name: TextView
    var curriculumActivateButton: Button
    var unitsListView: LinearLayout
    var progress: ProgressBar


    init {
        name = view.findViewById(R.id.txt_skill_curriculum_catalog_category)
        curriculumActivateButton = view.findViewById(R.id.btn_enroll_curriculum)
        unitsListView = view.findViewById(R.id.unit_list_view)
        progress = view.findViewById(R.id.progress)
    }


}
