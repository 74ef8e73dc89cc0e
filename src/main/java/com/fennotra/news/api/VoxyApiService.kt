package com.fennotra.news.api

import com.fennotra.news.AppController
import com.fennotra.news.model.AchievementTest
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.ActivityConfigResponse
import com.fennotra.news.model.AppointmentResponse
import com.fennotra.news.model.AssessmentResponse
import com.fennotra.news.model.AttemptAutoAssignNextUnitJSONObject
import com.fennotra.news.model.Curricula
import com.fennotra.news.model.Curriculum
import com.fennotra.news.model.ExploreCategoryResponse
import com.fennotra.news.model.Features
import com.fennotra.news.model.FilterResponse
import com.fennotra.news.model.FueLevel
import com.fennotra.news.model.Goals
import com.fennotra.news.model.GroupClass
import com.fennotra.news.model.GroupClassResponse
import com.fennotra.news.model.GroupClasses
import com.fennotra.news.model.IsVpaOnly
import com.fennotra.news.model.Lesson
import com.fennotra.news.model.ModuleRequest
import com.fennotra.news.model.MustTakeVpa
import com.fennotra.news.model.NeedsAnalysisProgress
import com.fennotra.news.model.Orientation
import com.fennotra.news.model.Overview
import com.fennotra.news.model.Paywall
import com.fennotra.news.model.Preferences
import com.fennotra.news.model.ProgressResponse
import com.fennotra.news.model.Registration
import com.fennotra.news.model.ScheduleResponse
import com.fennotra.news.model.Scores
import com.fennotra.news.model.Track
import com.fennotra.news.model.TrackListResponse
import com.fennotra.news.model.TrackSummary
import com.fennotra.news.model.TranslateModel
import com.fennotra.news.model.UserProgress
import com.fennotra.news.model.WordCount
import com.fennotra.news.model.WordKnownObject
import com.fennotra.news.model.Words

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** API service definiton */
interface VoxyApiService {
    /**
     * Uses a synchronous-capable Call, so the caller chooses between execute and enqueue.
     */
    @GET("api/v0/feature-flags")
    fun getFeatures(): Call<Features>

    /**
     * A relative path with no version prefix, resolved against the base URL.
     */
    @GET("must_take_vpa")
    fun getMustTakeVpa(): Call<MustTakeVpa>

    /**
     * The default id is read with !! at call time, so calling this without an argument throws a
     * NullPointerException if the cache manager holds no needs-analysis id yet.
     */
    @GET("api/v0/needs-analysis-progresses/{needs_analysis_progress_id}")
    fun getNeedsAnalysisProgress(
            @Path("needs_analysis_progress_id") needsAnalysisProgressId: Int = AppController.get().cacheManager.needsAnalysisId!!
    ): Call<NeedsAnalysisProgress>

    /**
     * The public flag is always sent as a query parameter, as either true or false.
     */
    @GET("api/v0/curricula")
    fun getCurricula(@Query("public") public: Boolean): Call<Curricula>


    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path
     * segment in the base URL, unlike the relative paths used elsewhere in this interface.
     */
    @GET("/api/v0/units/")
    fun getUnits(@Query("exclude_curricula_units") exclude_curricula_units: String = "True"): Call<Goals>


    /**
     * Gets the unit progresses of the given unit.
     */
    @GET("/api/v0/units/{goalId}/unit-progresses/")
    fun getUnitProgresses(@Path("goalId") goalId: String): Call<String>


    /**
     * Deletes the unit progress from the user's list of units.
     */
    @FormUrlEncoded
    @PATCH("/api/v0/units/{goalId}/unit-progresses/{track_id}/")
    fun deleteActiveTrack(@Path("goalId") goalId: Int,
                          @Path("track_id") trackId: String,
                          @Field("active") active: Boolean = false): Call<ResponseBody>


    /**
     * Adds the unit progress to the user's list of units to study.
     */
    @POST("api/v0/units/{goalId}/unit-progresses/")
    fun setActiveTrack(@Path("goalId") goalId: Int): Call<ResponseBody>

    /**
     * curriculumId is a String here, while the group-class ids in this interface are Ints.
     */
    @GET("api/v0/curricula/{curriculum_id}/units")
    fun getCurriculaUnit(@Path("curriculum_id") curriculumId: String): Call<Goals>

    /**
     * The user id defaults to the cached value, which is read each time the call is made rather
     * than once.
     */
    @GET("api/v0/overview/{user_id}")
    fun getOverview(@Path("user_id") userId: Int = AppController.get().cacheManager.userId): Call<Overview>

    /**
     * This path keeps a trailing slash while getOverview does not, so the two paths are written
     * differently on purpose and should not be normalised to match.
     */
    @GET("api/v0/orientation/{user_id}/")
    fun getOrientation(@Path("user_id") userId: Int = AppController.get().cacheManager.userId): Call<Orientation>

    /**
     * Retrieves the scores
     */
    @GET("scores")
    fun getScores(): Observable<Scores>

    /**
     * Retrieves user preferences
     */
    @GET("prefs")
    fun getPreferences(): Observable<Preferences>

    /**
     * Sends the timezone as the request body to the same path that getPreferences reads, and the
     * response is parsed as the updated preferences.
     */
    @POST("prefs")
    fun postTimezone(@Body timezone: VoxyApiHelper.TimeZone): Observable<Preferences>

    /**
     * Logs the user out.
     */
    @GET("logout")
    fun logout(): Call<ResponseBody>

    /**
     * Logs the user into Voxy.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("api_key") partnerAuthApiKey: String,
        @Field("language") language: String,
        @Field("auth_token") authToken: String,
        @Field("fb_oauth_token") facebookToken: String,
        @Field("onboarding") onboarding: String
    ): Call<Registration>


    /**
     * Sends an email address to Voxy to send a link to the user to log in without a password.
     */
    @FormUrlEncoded
    @POST("email/send-auth-token")
    fun passwordlessSignIn(@Field("email") email: String): Call<ResponseBody>


    /**
     * Sends the google authentication token to Voxy.
     */
    @POST("association/google")
    fun sendGoogleConnect(@Body body: String): Call<ResponseBody>

    /**
     * Retrieves the users' available units
     */
    @GET("tracks?status=active")
    fun getActiveTracks(): Observable<TrackListResponse>


    /**
     * Retrieves the users' available units returned in an abbreviated JSONObject
     */
    @GET("tracks?summary=true")
    fun getActiveTrackSummary(): Single<List<TrackSummary>>


    /**
     * Gets the information of the requested track.
     */
    @GET("track/{trackId}")
    fun getTrack(@Path("trackId") trackId: String): Observable<Track>


    /**
     * Gets the information of a test for the specific requested lesson.
     */
    @GET("track/{trackId}/test")
    fun getTrackTest(@Path("trackId") trackId: String): Observable<AchievementTest>


    /**
     * Shuffles the given track and returns the resulting track summaries.
     */
    @GET("track/{trackId}/shuffle?summary=true")
    fun swapTrack(@Path("trackId") trackId: String): Observable<List<TrackSummary>>

    /**
     * Gets the available practice resources, specified by category and limits.
     */
    @GET("explore/{category}/{page}")
    fun getPracticeResources(@Path("category") category: String,
                             @Path("page") page: Int,
                             @Query("perpage") perPage: Int,
                             @Query("query") query: String): Observable<ExploreCategoryResponse>


    /**
     * Gets a single practice resource.
     */
    @GET("explore/{resourceId}")
    fun getPracticeResource(@Path("resourceId") resourceId: String): Observable<Lesson>


    /**
     * Marks the provided activity as complete.
     */
    @POST("activity/complete")
    fun sendActivityComplete(@Body info: ActivityCompleteInfo): Call<ResponseBody>


    /**
     * Retrieves the activity configuration.
     */
    @GET("activity")
    fun getActivities(): Observable<ActivityConfigResponse>

    /**
     * Sets the completion status of the user's question within the given track.
     */
    @FormUrlEncoded
    @POST("track/{trackId}/test/answer")
    fun setAchievementQuestionComplete(@Path("trackId") id: String,
                                       @Field("string_key") key: String,
                                       @Field("correct") correct: Int,
                                       @Field("complete") completed: Boolean?
    ): Observable<ResponseBody>

    /**
     * Retrieves the user's progress
     */
    @GET("progress")
    fun getProgress(): Observable<ProgressResponse>


    /**
     * Gets the tutoring intake completed status for this specific user. Helps determine the user's
     * ability to book a tutoring appointment.
     */
    @GET("assessment/completed")
    fun getCompletedAssessment(): Observable<AssessmentResponse>


    /**
     * Gets the appointment availability and availability times
     */
    @GET("availability")
    fun getTutoringAvailability(@Query("timezone") timezone: String,
                                @Query("duration") duration: String,
                                @Query("date") date: String,
                                @Query("time") time: String): Call<FilterResponse>

    /**
     * Books a tutoring appointment with the specified parameters and information
     */
    @FormUrlEncoded
    @POST("appointment/schedule")
    fun bookTutoringAppointment(@Field("tutor_id") tutorId: String,
                                @Field("duration") duration: String,
                                @Field("datetime") dateTime: String,
                                @Field("focus") focus: String,
                                @Field("topics") topics: String): Call<ScheduleResponse>

    /**
     * Gets the current tutoring appointments that are booked
     */
    @GET("appointment")
    fun getTutoringAppointments(): Observable<AppointmentResponse>

    /**
     * Updates changes created to the booked tutoring appointment
     */
    @FormUrlEncoded
    @POST("appointment/{appointment_id}")
    fun updateTutorAppointment(@Path("appointment_id") appointmentId: String,
                               @Field("focus") focus: String,
                               @Field("topics") topics: String): Call<ResponseBody>


    /**
     * Cancels the given tutoring session
     */
    @FormUrlEncoded
    @POST("appointment/cancel")
    fun cancelTutorAppointment(@Field("_id") appointmentId: String,
                               @Field("reason") reason: String): Call<ResponseBody>


    /**
     * Gets tutoring feedback and reports
     */
    @GET("appointment/feedback")
    fun getTutoringFeedback(): Observable<AppointmentResponse>


    /**
     * Marks the tutoring feedback for a completed appointment "read"
     */
    @FormUrlEncoded
    @POST("appointment/read")
    fun setFeedbackRead(@Field("_id") appointmentId: String): Observable<ResponseBody>


    /**
     * Submits the user's feedback for the given tutoring appointment.
     */
    @FormUrlEncoded
    @POST("appointment/feedback")
    fun submitTutorFeedback(@Field("_id") appointmentId: String,
                            @Field("helpful") helpful: String,
                            @Field("comments") comments: String): Observable<ResponseBody>


    /**
     * Enrolls the given user
     */
    @FormUrlEncoded
    @POST("api/v0/curriculum-progresses/")
    fun enrollUserInCurricula(@Field("curriculum") curriculumId: String): Observable<Curriculum>


    /**
     * Retrieves the given curriculum
     */
    @GET("api/v0/curricula/{curriculum_id}")
    fun getCurriculum(@Path("curriculum_id") curriculumId: String): Observable<Curriculum>

    /**
     * Like getMustTakeVpa, this is a relative path with no API version prefix, so it resolves
     * against the base URL.
     */
    @GET("is_vpa_only")
    fun isVpaOnly(): Call<IsVpaOnly>

    /**
     * Under FormUrlEncoded, the Paywall object is converted to a string before being sent as the
     * single "receipt" field, so how it is turned into a string decides what the server receives.
     */
    @FormUrlEncoded
    @POST("paywall/pay")
    fun sendPaywall(@Field("receipt") paywall: Paywall): Call<ResponseBody>


    /**
     * Retrieves current user information and progress. Defaults to the cached user id.
     */
    @GET("api/v0/users/{user_id}")
    fun getUserProgress(@Path("user_id") userId: Int = AppController.get().cacheManager.userId): Call<UserProgress>

    /**
     * Updates the user's record, e.g. to mark the terms as read. Defaults to the cached user id.
     */
    @PATCH("api/v0/users/{user_id}")
    fun setUserReadTerms(@Body progress: UserProgress,
                         @Path("user_id") userId: Int = AppController.get().cacheManager.userId): Call<Void>


    /**
     * send the user diagnostic results for building a learning path
     */
    @POST("fue")
    fun sendFue(@Body fue: FueLevel): Observable<ResponseBody>

    /**
     * Each group-class action is a POST with no body, and the id in the path alone selects the
     * class.
     */
    @POST("api/v0/group-classes/{groupClassId}/join/")
    fun joinGroupClass(@Path("groupClassId") groupClassId: Int): Call<GroupClassResponse>

    @POST("api/v0/group-classes/{groupClassId}/reserve/")
    fun reserveGroupClass(@Path("groupClassId") groupClassId: Int): Call<GroupClass>

    @POST("api/v0/group-classes/{groupClassId}/cancel/")
    fun cancelGroupClass(@Path("groupClassId") groupClassId: Int): Call<GroupClass>

    /**
     * PUT sends the whole ModuleRequest as the body for the given module progress id.
     */
    @PUT("api/v0/module-progresses/{module_progress_id}/")
    fun updateModuleProgress(@Body body: ModuleRequest,
                             @Path("module_progress_id") progressId: Int): Call<ResponseBody>

    /**
     * Returns an Observable, so nothing is sent until the result is subscribed to.
     */
    @GET("mobile-attempt-auto-assign-next-unit")
    fun attemptAutoAssignNextUnit(): Observable<AttemptAutoAssignNextUnitJSONObject>




    /**
     * Only parameters given a non-null value are added to the query string, so days, startTime and
     * endTime are omitted unless set, while status is always sent and defaults to "available".
     */
    @GET("api/v0/group-classes")
    fun groupClasses(@Query("limit") limit: Int,
                             @Query("offset") offset: Int,
                             @Query("days") days: String? = null,
                             @Query("status") status: String = "available",
                             @Query("start_time") startTime: String? = null,
                             @Query("end_time") endTime: String? = null): Call<GroupClasses>

    /**
     * Null filters are left out of the request. With the defaults, the first page is 20 words from
     * offset 0, sorted by strength; the next page would use offset 20.
     */
    @GET("api/v0/wordbank")
    fun words(@Query("strength") difficulty: String? = null,
                      @Query("category") category: String? = null,
                      @Query("starred") starred: Boolean? = null,
                      @Query("limit") limit: Int = 20,
                      @Query("offset") offset: Int = 0,
                      @Query("sort") sort: String = "strength") : Call<Words>

    /**
     * Takes the same optional filters as words, so passing identical arguments gives a count that
     * matches the filtered list.
     */
    @GET("api/v0/wordbank_counts")
    fun wordCount(@Query("strength") difficulty: String? = null,
                  @Query("category") category: String? = null,
                  @Query("starred") starred: Boolean? = null):Call< WordCount>

    /**
     * The target language has no default and must always be given, while the source language
     * defaults to "en".
     */
    @GET("api/v0/wordbank_translate")
    fun translate(@Query("q") word:String,
                  @Query("source") source: String = "en",
                  @Query("target") destination:String): Call<TranslateModel>

    /**
     * The favourite state is sent as a query parameter on a PATCH with no body, and string_key is
     * placed into the path.
     */
    @PATCH("api/v0/wordbank_favorite/{string_key}/")
    fun favourite(@Path("string_key") string_key:String,
                  @Query("favorite") fav:Boolean):Call<ResponseBody>

    /**
     * The marked words travel as a serialized JSON body, not as form fields.
     */
    @POST("api/v0/wordbank_mark_as_known/")
    fun markAsKnown(@Body known:WordKnownObject):Call<ResponseBody>
}
