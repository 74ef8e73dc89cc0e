/*
 * Mutable record of one answered word item, including its text, definition, points, duration and
 * chosen distractors. It is Serializable, and two fields carry snake_case Gson names.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class WordPopAnswer(): Serializable {
    var wordString: String? = null
    var wordDefinition:String?= null
    var stringID: String? = null
    var points = 0
    var duration = 0L
    var audioURL:String? = null
    @SerializedName("chosen_distractors")  var chosenDistractors = ArrayList<String>()
    @SerializedName("string_key")  var stringKey: String? = null
    var start: String? = null
    var end: String? = null
}
