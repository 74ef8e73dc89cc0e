/*
 * Gson-mapped summary of an active track, covering its goal, lesson count, current resource and
 * whether its achievement test is ready.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class TrackSummary : Serializable {
    @SerializedName("total_lesson_count")
    var totalLessonCount: Int = 0
    @SerializedName("goal_name")
    var goalName: String? = null
    @SerializedName("goal_id")
    var goalId: String? = null
    var id: String = ""
    @SerializedName("current_resource")
    var currentResource: ResourceSummary? = null
    /**
     * Stays false when the JSON lacks the field, since the no-arg constructor keeps the
     * initializer.
     */
    @SerializedName("achievement_test_ready")
    var achievementTestReady: Boolean = false
}
