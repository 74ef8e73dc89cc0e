/*
 * Gson-mapped track whose id is read from the JSON key "_id"; lessons default to an empty list.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Track : Serializable {

    var lessons: List<Lesson> = listOf()
    @SerializedName("_id")
    var id: String = ""
    var goal: Goal? = null
    var status: String? = null
    @SerializedName("total_lesson_count")
    var totalLessonCount: Int = 0
}
