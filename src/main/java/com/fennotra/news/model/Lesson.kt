/*
 * Serializable lesson with a completion flag, a progress and a resource that may be null, a list
 * of activities and an activity sequence.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Lesson : Serializable {
    var complete = false

    @SerializedName("lesson_progress")
    var lessonProgress: LessonProgress? = null
    var activities: List<Activity> = ArrayList()

    @SerializedName("resource")
    var resource: VoxyResource? = null

    /**
     * Stays "medium" when the payload has no activity_difficulty.
     */
    @SerializedName("activity_difficulty")
    var activityDifficulty = "medium"

    @SerializedName("activity_sequence")
    var activitySequence: List<String> = emptyList()
}
