/*
 * Holds one appointment parsed from JSON by Gson: tutor, focus, time, status, topics, duration and
 * the feedback from both sides.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Appointment : Serializable {
    var tutor: Tutor? = null
    var focus: String = ""
    @SerializedName("_id")
    var id: String = ""
    var time: String = ""
    var status: String = ""
    var topics: String = ""
    /**
     * Stays 0 when the JSON has no duration.
     */
    var duration: Int = 0
    @SerializedName("tutor_feedback")
    var tutorFeedback: TutorFeedback? = null
    @SerializedName("user_feedback")
    var userFeedback: UserFeedback? = null
}
