/*
 * Describes one lesson resource read from JSON: its id, video, audio and photo URLs, body text,
 * vocabulary strings, quizzes, hotspots and metadata such as title, duration and author. Most
 * fields are mutable and start as empty strings, zero or null, so a key absent from the JSON keeps
 * that starting value. Reading audioUrl may return a URL built from the private full audio field
 * rather than the stored one. The class is open, and body is open so subclasses can override it.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

open class VoxyResource : Serializable {
    @SerializedName("_id")
    var id = ""

    @SerializedName("video_raw_url")
    var videoRawUrl: VideoURL? = null

    @SerializedName("full_audio_url")
    private var fullAudioUrl: String? = null

    // Prefers the protocol-relative full audio URL when present
    @SerializedName("audio_url")
    var audioUrl = ""
    get(){
        return if (fullAudioUrl.isNullOrEmpty()) field else "http:$fullAudioUrl"
    }

    @SerializedName("photo_urls")
    var photoUrls = Photos()

    @SerializedName("photo_url")
    val photoUrl: String = ""

    open val body: String = ""
        get() {
            return field
        }

    var type: String = ""

    var strings: List<VoxyString>? = null

    var quiz: Array<Quiz>? = null

    @SerializedName("timestamp_quiz")
    var timestampQuiz: List<Quiz>? = null

    var hotspots: Array<HotSpot>? = null
    var title: String = ""
    var duration: Double = 0.0
    var author: String = ""
    /**
     * Typed as Any?, so whatever shape the JSON holds here is kept without a fixed type.
     */
    var transcript: Any? = null
    var protagonist : String = ""
    var intro : String = ""
}
