/*
 * Progress record that pairs an id with per-activity progresses, empty by default.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LessonProgress : Serializable {
    var id = 0

    @SerializedName("activity_progresses")
    var activityProgresses: List<ActivityProgress> = emptyList()
}
