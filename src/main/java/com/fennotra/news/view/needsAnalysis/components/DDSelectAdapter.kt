/*
 * Backs a searchable spinner for a single-choice question. It lists the current options, exposes a
 * filter that can swap that list, and turns a chosen row into the question's only progress entry.
 * options starts as backupOptions and is replaced whenever the filter's callback runs. All
 * position lookups read options, so positions refer to the current list.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.model.NeedsAnalysisEvent
import com.fennotra.news.model.OptionsItem
import com.fennotra.news.model.QuestionProgresses
import com.fennotra.news.model.QuestionsItem
import gr.escsoft.michaelprimez.searchablespinner.interfaces.ISpinnerSelectedView
import org.jetbrains.anko.leftPadding

class DDSelectAdapter(

    val context: Context,
    val errorContainer: View,
    val question: QuestionsItem,
    val backupOptions: List<OptionsItem>

) : BaseAdapter(), Filterable, ISpinnerSelectedView {

    private var options: List<OptionsItem> = backupOptions

    /**
     * The callback adopts stringFilter.options as the adapter's list and redraws the rows.
     */
    private val stringFilter: StringFilter = StringFilter(options, options) {
        options = stringFilter.options
        notifyDataSetChanged()
    }

    override fun getSelectedView(position: Int): View {
        // Position -1 yields an empty TextView with no side effects. Any other position replaces
        // all progress entries with one for that option, resets the error background and isWrong,
        // and posts UserChangeSth.
        return if (position == -1){
            TextView(context)
        } else {
            question.questionProgresses.clear()
            question.questionProgresses.add(QuestionProgresses(question.id, options[position].id))
            errorContainer.setBackgroundColor(ContextCompat.getColor(context, android.R.color.darker_gray))
            question.isWrong = false
            TextView(context).apply {
                text = options[position].text
                textSize = 13f
                leftPadding = 6
                RxBus.post(NeedsAnalysisEvent.UserChangeSth())
            }
        }
    }

    override fun getNoSelectionView(): View {
        return TextView(context).apply {
            text = ""
        }
    }

    override fun getFilter(): Filter {
        return stringFilter
    }

    @SuppressLint("SetTextI18n", "ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        return TextView(parent.context).apply {
            text = options[position].text
            textSize = 13f
            setPadding(12, 12, 12, 12)
        }
    }

    override fun getItem(position: Int) = options[position]

    override fun getItemId(position: Int) = options[position].id.toLong()

    override fun getCount() = options.size

}
