/*
 * Serializable Gson model of an achievement test: ids under snake_case keys, its questions, and
 * answers mapped from string keys to Booleans.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class AchievementTest : Serializable{

    @SerializedName("_id")
    var id = ""
    @SerializedName("track_id")
    var trackId = ""
    @SerializedName("goal_id")
    var goalId = ""
    var questions: List<Question> = listOf()
    var answers: HashMap<String, Boolean> = hashMapOf()

}
