/*
 * Filters a list of options by text for SelectAdapter: performFiltering builds the matching list,
 * and publishResults stores it in options and calls onUpdate so the owner can read it.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.text.TextUtils
import android.widget.Filter

import com.fennotra.news.model.OptionsItem

import java.util.Locale

class StringFilter(val backupOptions: List<OptionsItem>, var options: List<OptionsItem>, val onUpdate: ()->Unit): Filter() {

    override fun performFiltering(constraint: CharSequence): FilterResults {
        val results = FilterResults()
        // An empty query restores the full list.
        if (TextUtils.isEmpty(constraint)) {
            results.count = backupOptions.size
            results.values = backupOptions
        } else {
            val filterList: MutableList<OptionsItem> = ArrayList()
            for (option in backupOptions) {
                // This is a case-insensitive substring match in the default locale, so "ban"
                // matches both "Urban" and "Banking".
                if (option.text.lowercase(Locale.getDefault()).contains(constraint.toString().lowercase(Locale.getDefault()))) {
                    filterList.add(option)
                }
            }
            results.count = filterList.size
            results.values = filterList
        }
        return results
    }

    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        options = results.values as List<OptionsItem>
        onUpdate()
    }
}
