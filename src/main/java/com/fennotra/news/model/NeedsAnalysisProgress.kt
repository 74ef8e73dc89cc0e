/*
 * Gson model of a needs-analysis run: its module progress items, id, completion flag and
 * accessed_from value, plus a copy built by a JSON round trip.
 */
package com.fennotra.news.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class NeedsAnalysisProgress(

        @SerializedName("module_progresses")
        val moduleProgresses: List<ModuleProgressesItem>?,

        @SerializedName("id")
        val id: Int = 0,

        @SerializedName("is_complete")
        val isComplete: Boolean = false,

        @SerializedName("accessed_from")
        val accessedFrom: String = ""

) : Serializable {

    /**
     * The copy is written to JSON and parsed back, which gives new nested ModuleProgressesItem and
     * Module objects, so setting isComplete on the copy leaves the original unchanged.
     */
    fun clone(): NeedsAnalysisProgress {
        return Gson().fromJson(Gson().toJson(this, NeedsAnalysisProgress::class.java), NeedsAnalysisProgress::class.java)
    }

}
