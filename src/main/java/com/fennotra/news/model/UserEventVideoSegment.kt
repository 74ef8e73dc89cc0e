/*
 * Builds a "video_play" analytics event for a watched video segment. The caller passes watch
 * durations, tap counts, question results and resource details to the constructor. The init block
 * adds the platform, device name, SDK level, stored user id and app version. Gson writes platform,
 * model and osversion under their property names because they carry no @SerializedName.
 */
package com.fennotra.news.model

import android.content.Context
import android.os.Build
import com.google.gson.annotations.SerializedName
import com.fennotra.news.AppController

class UserEventVideoSegment(@field:SerializedName("watched_duration") internal var watchedDuration: Double, @field:SerializedName("scrubber_duration") internal var scrubberDuration: Double, @field:SerializedName("duration") internal var duration: Double, @field:SerializedName("play_taps") internal var playTaps: Int, @field:SerializedName("pause_taps") internal var pauseTaps: Int, @field:SerializedName("replay_taps") internal var replayTaps: Int, @field:SerializedName("loop_taps") internal var loopTaps: Int, @field:SerializedName("scrubber_taps") internal var scrubberTaps: Int, @field:SerializedName("question_start_time") internal var questionStartTime: String, @field:SerializedName("question_end_time") internal var questionEndTime: String, @field:SerializedName("question_time_taken") internal var questionTimeTaken: Int, @field:SerializedName("question_num") internal var questionNum: Int, @field:SerializedName("question_correct") internal var questionCorrect: Boolean, @field:SerializedName("start_time") internal var startTime: String, @field:SerializedName("resourceId") internal var resourceId: String, @field:SerializedName("resourceType") internal var resourceType: String, @field:SerializedName("section") internal var section: String, ctx: Context) {

    internal var platform: String
    @SerializedName("event_type") internal var eventType: String
    internal var model: String
    private var osversion: String
    @SerializedName("user_id") private var userId: Int = 0
    @SerializedName("app_version") private var appVersion: String

    private val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // Same rule as elsewhere: the manufacturer is added in front of the model only when
            // the model does not already start with it, compared case-sensitively.
            return if (model.startsWith(manufacturer))
                model
            else
                "$manufacturer $model"
        }

    init {
        platform = "Android"
        eventType = "video_play"
        model = deviceName
        osversion = Build.VERSION.SDK_INT.toString()
        // The cast requires the application object to be an AppController, or construction fails.
        userId = (ctx.applicationContext as AppController).preferences.userId
        try {
            appVersion = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) {
            appVersion = "unknown"
        }

    }


}
