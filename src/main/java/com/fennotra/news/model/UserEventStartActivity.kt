/*
 * Builds a "start_activity" analytics event that Gson serializes under the @SerializedName keys.
 * The caller passes the lesson and resource details to the constructor. The init block then fills
 * in the activity type, start timestamp, platform, device name, SDK level, stored user id and app
 * version, so all of them are fixed when the object is created.
 */
package com.fennotra.news.model

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.fennotra.news.AppController
import com.fennotra.news.mixin.Vars
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The context's applicationContext must be an AppController, or the cast in init throws
 * ClassCastException.
 */
class UserEventStartActivity internal constructor(context: Context, activityType: Vars.EActivityType, @field:SerializedName("activity_difficulty") internal var activityDifficulty: String, @field:SerializedName("track_id") internal var trackId: String?, @field:SerializedName("activity_sequence") internal var activitySequence: Int, @field:SerializedName("resource_id") internal var resourceId: String, @field:SerializedName("lesson_offset") internal var lessonOffset: String, @field:SerializedName("resource_title") internal var resourceTitle: String, @field:SerializedName("coursework_section") private var courseworkSection: String, @field:SerializedName("resourceType") internal var resourceType: String, @field:SerializedName("goal_id") internal var goalId: String, @field:SerializedName("isTest") internal var isTest: Boolean?) {

    @SerializedName("activity_type") internal var activityType: String
    @SerializedName("start_time") private var startTime: String
    @SerializedName("event_type") private var eventType: String
    @SerializedName("platform") private var platform: String
    @SerializedName("model") private var model: String
    @SerializedName("osversion") private var osversion: String
    @SerializedName("user_id") private var userId: Int = 0
    @SerializedName("app_version") private var appVersion: String

    private val deviceName: String
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // The manufacturer is added only when the model lacks it: MANUFACTURER "Acme" with
            // MODEL "Acme X1" or MODEL "X1" both give "Acme X1". The check is case-sensitive, so
            // MODEL "acme X1" gives "Acme acme X1".
            return if (model.startsWith(manufacturer))
                model
            else
                "$manufacturer $model"
        }

    /**
     * Gson skips transient fields by default, so the formatter never appears in the JSON.
     */
    @Expose(deserialize = false) @Transient private val sdf: SimpleDateFormat

    init {
        this.activityType = activityType.toString()
        // The pattern adds milliseconds and a numeric zone offset such as +0000, and Locale.US
        // keeps the digits ASCII on any device locale.
        sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US)
        // The time is taken once, at construction, not when the event is serialized.
        this.startTime = sdf.format(Date())
        this.eventType = "start_activity"
        platform = "Android"
        model = this.deviceName
        osversion = Build.VERSION.SDK_INT.toString()
        userId = (context.applicationContext as AppController).preferences.userId
        try {
            // If the package lookup throws NameNotFoundException, the version becomes "unknown".
            appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            appVersion = "unknown"
        }

    }
}
