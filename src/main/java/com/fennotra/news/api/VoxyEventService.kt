/*
 * Sends user event objects as POST bodies to one shared path, with a method for each event type;
 * each returns an RxJava Observable, so a request goes out only when it is subscribed to.
 */
package com.fennotra.news.api

import com.fennotra.news.model.UserEvent
import com.fennotra.news.model.UserEventPageView
import com.fennotra.news.model.UserEventStartActivity
import com.fennotra.news.model.UserEventVideoSegment

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface VoxyEventService {
    @POST("event/UserEvent/")
    fun sendUserEventVideoSegment(@Body event: UserEventVideoSegment): Observable<ResponseBody>

    @POST("event/UserEvent/")
    fun sendUserEventStartActivity(@Body event: UserEventStartActivity): Observable<ResponseBody>

    /**
     * Unlike its siblings, this returns Response<Void>, so callers see the HTTP status and headers
     * while the body is left unread.
     */
    @POST("event/UserEvent/")
    fun sendUserEventViewPage(@Body event: UserEventPageView): Observable<Response<Void>>

    /**
     * Takes the general UserEvent type, for events that do not use one of the typed methods above.
     */
    @POST("event/UserEvent/")
    fun sendUserEvent(@Body event: UserEvent): Observable<ResponseBody>
}
