/*
 * Groups score maps keyed by string: per difficulty, maximum and achieved values, each left null
 * if its JSON key is missing.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class AssessmentScores : Serializable {
    @SerializedName("by_difficulty")
    var byDifficulty: Map<String, DifficultyScore>? = null

    @SerializedName("max_scores")
    var maxScores: Map<String, Int>? = null

    @SerializedName("scores")
    var scores: Map<String, Int>? = null
}
