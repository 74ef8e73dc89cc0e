/*
 * Holds one assessment result parsed by Gson: starting and new level, per-area scores and
 * completion date, all identified by id.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Assessment : Serializable {
    @SerializedName("new_level")
    var newLevel: Int = 0

    @SerializedName("scores")
    var scores: AssessmentScores? = null

    @SerializedName("starting_level")
    var startingLevel: Int = 0

    @SerializedName("date_completed")
    var dateCompleted: String = ""

    @SerializedName("id")
    var id: String = ""

    constructor() {}

    constructor(id: String) {
        this.id = id
    }

    /**
     * Equality uses only id, matching hashCode, so assessments sharing an id collapse into one
     * entry in sets and maps whatever their scores.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        val that = other as Assessment?
        return id == that!!.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
