/*
 * Wraps the curricula list that Gson reads from results.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Curricula : Serializable {
    @SerializedName("results")
    var curricula: List<Curriculum>? = null

    /**
     * False when the list is null or empty.
     */
    fun isNotEmpty(): Boolean {
        return if (curricula != null) {
            curricula!!.isNotEmpty()
        } else false
    }
}
