/*
 * Drives the list of needs-analysis questions, choosing a row holder for each question by its
 * widget type. getItemViewType returns the widget type's id, onCreateViewHolder maps that id to a
 * layout and holder, and onBindViewHolder passes questions[position] to the holder's bind.
 * setErrors flags questions and redraws every row.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fennotra.news.R
import com.fennotra.news.model.ModuleError
import com.fennotra.news.model.QuestionsItem
import com.fennotra.news.model.WidgetType

class NeedsAnalysisDynamicAdapter(
    val context: Context,
    val questions: List<QuestionsItem>
) : RecyclerView.Adapter<NeedsAnalysisDynamicAdapter.Holder>() {

    /**
     * Each row type implements bind to fill its views from one question. bind is called again
     * whenever a recycled holder is rebound.
     */
    abstract class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(question: QuestionsItem)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(questions[position])
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    override fun getItemViewType(position: Int): Int {
        // This id is the same value that onCreateViewHolder compares against the WidgetType ids.
        return questions[position].widgetType.enum.id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return when {
            viewType == WidgetType.autocomplete_multi_select.id -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dynamic_autocomplete_multi_select, parent, false)
                AutocompleteMultyselect(context, view)
            }
            viewType == WidgetType.checkbox_with_multi_select_submenu.id -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dynamic_checkbox_with_multi_select_submenu, parent, false)
                CheckboxWithMultyselectSubmenu(view)
            }
            viewType == WidgetType.checkbox_with_multi_checkbox_submenu.id -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dynamic_checkbox_with_multi_checkbox_submenu, parent, false)
                CheckboxWithMultycheckboxSubmenu(view)
            }
            viewType == WidgetType.radio_with_icons.id -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dynamic_radio_with_icons, parent, false)
                RadioWithIcons(view)
            }
            viewType == WidgetType.searchable_dropdown.id -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dynamic_searchable_dropdown, parent, false)
                SearchableDropdown(context, view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dynamic_freeform_text, parent, false)
                FreeformText(view)
            }
        }
    }

    fun setErrors(errors: List<ModuleError>) {
        for (question in questions)
            // A question is wrong exactly when some error shares its id. An empty list therefore
            // clears every flag, and repeated ids change nothing.
            question.isWrong = errors.any { it.id == question.id }
        // All rows are rebound, since any question's flag may have changed.
        notifyDataSetChanged()
        // todo question.wrong = true -> red
    }
}
