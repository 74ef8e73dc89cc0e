/*
 * Serializable Gson model of an activity result: correct and total answer counts plus a per-word
 * Boolean performance map.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Activity : Serializable{

    @SerializedName("correct_answers")
    var correctAnswers: Int = 0
    @SerializedName("total_answers")
    var totalAnswers: Int = 0
    @SerializedName("word_performance")
    var wordPerformance: Map<String,Boolean> = HashMap()

}
