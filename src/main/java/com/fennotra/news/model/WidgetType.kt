/*
 * Lists the form widget kinds, each tied by SerializedName to its JSON string and carrying a
 * numeric id; ids run from 2 to 6, not in declaration order.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constant passes its own id, so the default of 0 is never used.
 */
enum class WidgetType(val id:Int=0): Serializable {
    @SerializedName("checkbox_with_multi_select_submenu")
    checkbox_with_multi_select_submenu(4),

    @SerializedName("checkbox_with_multi_checkbox_submenu")
    checkbox_with_multi_checkbox_submenu(5),

    @SerializedName("autocomplete_multi_select")
    autocomplete_multi_select(6),

    @SerializedName("radio_with_icons")
    radio_with_icons(3),

    @SerializedName("searchable_dropdown")
    searchable_dropdown(2)
}
