/*
 * Gson-mapped quiz prompt with one correct answer, the incorrect answers, and its start and end
 * timestamps held as doubles.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Quiz : Serializable {
    var question: String? = null
    var correct: String? = null
    var incorrect: Array<String>? = null
    @SerializedName("start_timestamp")
    var startTimestamp: Double = 0.toDouble()
    @SerializedName("end_timestamp")
    var endTimestamp: Double = 0.toDouble()
}
