/*
 * Timing and per-word results of one study activity, serialized by Gson under snake_case keys;
 * when built in Kotlin, type defaults to "flashcards".
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

data class WordKnownObject(
    @SerializedName("activity_offset") val offset: Int,
    @SerializedName("seconds_elapsed") val secondsElapsed: Float,
    @SerializedName("time_taken_preflip") val timeTakenPreflip: Float,
    @SerializedName("utc_hour_offset") val utcHourOffset: Int,
    @SerializedName("word_performance") val wordPerformance: Map<String, Int>,
    @SerializedName("activity_type") val type: String = "flashcards"
)
