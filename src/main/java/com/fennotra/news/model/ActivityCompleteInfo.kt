/*
 * Builds the payload reported when an activity completes; Gson serializes it with the snake_case
 * keys given by SerializedName. A constructor first seeds either video-playback metrics or points,
 * then addData fills the common and quiz fields and returns the same instance for chaining. A
 * default Gson, as used by ActivityCompleteInfoCache, omits every field that is still null, so
 * each payload carries only the groups that were set.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import com.fennotra.news.mixin.Vars

import java.util.Date
import java.util.TimeZone

class ActivityCompleteInfo {
    /**
     * Tap counts accept null, and a null tap count is left out of the JSON.
     */
    constructor(watched_duration: Double, scrubber_duration: Double, duration: Double, replay_taps: Int?, loop_taps: Int?, play_taps: Int?, pause_taps: Int?, scrubber_taps: Int?) {
        this.watchedDuration = watched_duration
        this.scrubberDuration = scrubber_duration
        this.duration = duration
        this.replayTaps = replay_taps
        this.loopTaps = loop_taps
        this.playTaps = play_taps
        this.pauseTaps = pause_taps
        this.scrubberTaps = scrubber_taps
    }

    constructor(points:Int, total_points:Int){
        this.points = points
        this.totalPoints = total_points
    }

    /**
     * Leaves every field null until addData or the setters fill them.
     */
    constructor()

    //Common to all
    @SerializedName("platform")
    private var platform: String? = null
    @SerializedName("activity_type")
    private var activityType: String? = null
    @SerializedName("resource_id")
    var resourceId: String? = null
    @SerializedName("track_id")
    private var trackId: String? = null
    @SerializedName("utc_hour_offset")
    private var utcHourOffset: Int? = null
    @SerializedName("seconds_elapsed")
    private var secondsElapsed: Int? = null
    @SerializedName("lesson_offset")
    private var lessonOffset: Int? = null
    @SerializedName("activity_offset")
    var activityOffset: Int? = null
    @SerializedName("goal_id")
    private var goalId: String? = null

    @SerializedName("start_time")
    private var startTime: String? = null
    @SerializedName("activity_difficulty")
    private var activityDifficulty: String? = null

    @SerializedName("coursework_section")
    private var courseworkSection: String? = null
    @SerializedName("total_activities")
    private var totalActivities: Int? = null

    // Video
    @SerializedName("watched_duration")
    private var watchedDuration: Double? = null
    @SerializedName("scrubber_duration")
    private var scrubberDuration: Double? = null
    @SerializedName("duration")
    private var duration: Double? = null
    @SerializedName("replay_taps")
    private var replayTaps: Int? = null
    @SerializedName("loop_taps")
    private var loopTaps: Int? = null
    @SerializedName("play_taps")
    private var playTaps: Int? = null
    @SerializedName("pause_taps")
    private var pauseTaps: Int? = null
    @SerializedName("scrubber_taps")
    private var scrubberTaps: Int? = null
    // Quiz & Vocab
    @SerializedName("correct_answers")
    private var correctAnswers: Int? = null
    @SerializedName("total_answers")
    private var totalAnswers: Int? = null
    @SerializedName("word_performance")
    private var wordPerformance: Map<String,Boolean>? = null
    @SerializedName("question_performance")
    private var questionPerformance: List<QuestionPerformance>? = null

    @SerializedName("activity_progress_id")
    private var activityProgressId: Int? = null

    // Points
    @SerializedName("points")
    private var points: Int? = null
    @SerializedName("total_points")
    private var totalPoints: Int? = null

    /**
     * Mutates this instance and returns it. The common fields are overwritten on every call, while
     * the constructor-set video and points fields are left as they were.
     */
    fun addData(type: Vars.EActivityType, lessonOffset: Int, activityOffset: Int, activity_progress_id: Int?, secondsElapsed: Double, correctAnswers: Int, totalAnswers: Int, wordPerformance: Map<String, Boolean>, questionPerformance: List<QuestionPerformance>, track_id: String?, resource_id: String, activityCount: Int, goal: String, currentStartTime: String?, difficulty: String) : ActivityCompleteInfo {
        this.activityType = type.toString()
        // Caps at 1440 and truncates the fraction: 2000.7 gives 1440, and 90.9 gives 90.
        this.secondsElapsed = if (secondsElapsed > 1440) 1440 else secondsElapsed.toInt()
        // Offset in milliseconds for the current instant, so daylight saving is included. Integer
        // division truncates toward zero: 19800000 ms (5.5 h) gives 5, and -12600000 gives -3.
        this.utcHourOffset = TimeZone.getDefault().getOffset(Date().time) / 1000 / 60 / 60
        this.correctAnswers = correctAnswers
        this.totalAnswers = totalAnswers
        this.wordPerformance = wordPerformance
        this.questionPerformance = questionPerformance
        this.resourceId = resource_id
        this.totalActivities = activityCount
        this.goalId = goal
        // The same goal string fills both goal_id and coursework_section.
        this.courseworkSection = goal
        this.startTime = currentStartTime
        this.activityDifficulty = difficulty
        this.activityProgressId = activity_progress_id

        // With a null or empty track_id, lesson_offset and track_id keep their previous values
        // (null on a fresh instance), so they are left out of the payload.
        if (track_id != null && track_id.isNotEmpty()) {
            this.lessonOffset = lessonOffset
            this.trackId = track_id
        }
        this.activityOffset = activityOffset
        this.platform = "Android"

        return this
    }


}
