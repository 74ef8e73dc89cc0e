/*
 * Adapter for the searchable spinner that shows option texts, reports a picked option through
 * onSelect and narrows its list through a StringFilter. options starts as the full backupOptions.
 * When the filter publishes a result, the callback copies the filter's list into options and
 * refreshes the spinner, so positions index the currently filtered list.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.fennotra.news.R
import com.fennotra.news.model.OptionsItem

import gr.escsoft.michaelprimez.searchablespinner.interfaces.ISpinnerSelectedView

import org.jetbrains.anko.setTextColorResource

class SelectAdapter(val context: Context, val backupOptions: List<OptionsItem>,  val onSelect: (OptionsItem)-> Unit) : BaseAdapter(), Filterable, ISpinnerSelectedView {

    private var options = backupOptions
    private val stringFilter: StringFilter = StringFilter(backupOptions, options) {
        options = stringFilter.options
        notifyDataSetChanged()
    }

    /**
     * The position indexes the filtered list. The method forwards that option to onSelect and
     * returns an empty text view, so nothing is drawn for the selection here.
     */
    override fun getSelectedView(position: Int): View {
        onSelect(options[position])
        val view = TextView(context)
        view.text = ""
        return view
    }

    override fun getNoSelectionView(): View {
        val view = TextView(context)
        view.text = ""
        return view
    }


    override fun getFilter(): Filter {
        return stringFilter
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        return TextView(parent.context).apply {
            text = options[position].text
            textSize = 16f
            setTextColorResource( R.color.secondary)
            setPadding(16,16,16,16)
        }
    }

    override fun getItemId(position: Int): Long {
        return options[position].id.toLong()
    }

    override fun getItem(position: Int): OptionsItem {
        return options[position]
    }

    override fun getCount(): Int {
        return options.size
    }
}
