/*
 * Sends the app's account, preference, tutoring and analytics requests and routes their results
 * into shared app state or back onto event buses. Most calls run through scheduleIOUI or
 * executeRequest, so work happens off the UI thread and results arrive on it. Successful responses
 * overwrite the preferences, feature flags, activity config, tokens and first-use state held by
 * AppController and its cacheManager. Most failures are dropped silently. The exceptions are
 * tutoring and track requests, which answer on the bus with a failure event, and a failed login,
 * which posts LogoutEvent. subscribeEvents must run before bus-driven requests, or the logout
 * restart can be handled.
 */
package com.fennotra.news.api

import android.content.Intent
import com.fennotra.news.AppController
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.mixin.RxBusSubscriber
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.mixin.scheduleIOUI
import com.fennotra.news.model.ApiErrorEvent
import com.fennotra.news.model.LogoutEvent
import com.fennotra.news.model.NeedsAnalysisEvent
import com.fennotra.news.model.TrackEvent.SetActiveTrackRequestEvent
import com.fennotra.news.model.TrackEvent.SetActiveTrackResponseEvent
import com.fennotra.news.model.TutorEvent.GetTutoringAppointmentEvent
import com.fennotra.news.model.TutorEvent.GetTutoringFeedbackEvent
import com.fennotra.news.model.TutorEvent.PostTutorFeedbackEvent
import com.fennotra.news.model.TutorEvent.TutorFeedbackLoadedEvent
import com.fennotra.news.model.TutorEvent.TutoringAppointmentLoadedEvent
import com.fennotra.news.model.TutorEvent.TutoringFeedbackLoadedEvent
import com.fennotra.news.model.UserEvent
import com.fennotra.news.model.UserEventPageView
import com.fennotra.news.model.UserEventStartActivity
import com.fennotra.news.model.UserEventVideoSegment
import com.fennotra.news.view.activity.SplashActivity
import io.reactivex.disposables.Disposable

@Suppress("unused")
object VoxyApiHelper {

    /**
     * Built once when the object is first touched, unlike service below, which reads
     * Interactors.client again on every access.
     */
    private val eventService: VoxyEventService = VoxyApi.getEventVoxyApi()

    private val service: VoxyApiService
        get() = Interactors.client

    /**
     * The caller owns the returned Disposable. A null body leaves the current preferences
     * untouched, and errors are swallowed.
     */
    fun requestPreferences(): Disposable {
        return service.getPreferences()
            .scheduleIOUI()
            .subscribe(
                    { preferences -> preferences?.let { AppController.get().preferences = it } },
                    { }
            )
    }

    /**
     * Only a non-null feature set is cached, and only then is EnabledFeaturesLoaded posted, so
     * listeners never see a missing list.
     */
    fun requestFeatures() {
        service.getFeatures().executeRequest( {
            if (it != null) {
                AppController.get().cacheManager.features = it
                BusProvider.post(NeedsAnalysisEvent.EnabledFeaturesLoaded(it))
            }
        }, {})
    }

    /**
     * The zone string is wrapped in TimeZone to form the request body. The server replies with
     * preferences, which replace the stored ones the same way requestPreferences does.
     */
    fun postTimezone(tz: String): Disposable {
        return service.postTimezone(TimeZone(tz))
            .scheduleIOUI()
            .subscribe(
                    { preferences -> preferences?.let { AppController.get().preferences = it } },
                    { }
            )
    }

    /**
     * Caches the activity configuration when one is returned. On failure the previous cache stays.
     */
    fun getActivityMetadata(): Disposable {
        return service.getActivities()
                .scheduleIOUI()
                .subscribe(
                        {
                            it?.let {
                                AppController.get().cacheManager.activityConfig = it
                            }
                        },
                        { }
                )
    }

    /**
     * Fire-and-forget: both the result and any error are ignored.
     */
    fun setFeedbackRead(id: String): Disposable {
        return service.setFeedbackRead(id).scheduleIOUI()
            .subscribe(
                { },
                { }
            )
    }

    /**
     * Re-authenticates with the credentials saved in cacheManager. If none are stored, it goes
     * straight to logout.
     */
    fun refreshLogin()  {
        val credentials = AppController.get().cacheManager.getUserData()
        credentials ?: run {
            RxBus.post(LogoutEvent())
            return
        }

        service.login(
            credentials.email,
            credentials.pass,
            credentials.authKey,
            "",
            credentials.authToken,
            credentials.fToken,
            ""
        ).executeRequest( {
            // On success the preferences, token, user id and first-use state are all refreshed
            // from the one response.
            AppController.get().preferences = it!!.prefs
            AppController.get().cacheManager.setUserToken(it.token)
            AppController.get().cacheManager.setUserId(it.prefs.userId)
            val fue = it.fue
            if (fue != null) {
                AppController.get().cacheManager.fue = fue
            }
            else {
                // With no fue object in the response, the first-use flow is recorded as finished.
                AppController.get().cacheManager.setFinishedFue()
            }
        }, {
            // A failed login ends the session through the LogoutEvent handler registered in
            // subscribeEvents.
            RxBus.post(LogoutEvent())
        })
    }

    fun fireStartActivity(event: UserEventStartActivity): Disposable {

        return eventService.sendUserEventStartActivity(event)
                .scheduleIOUI()
                .subscribe(
                        { },
                        { }
                )
    }

    /**
     * Reports the sign-in outcome under the "tutoring_sign-in" label, with the success flag
     * carried in the event.
     */
    fun fireGoogleConnect(userId: Int, success: Boolean): Disposable {
        val event = UserEvent(success, userId, "tutoring_sign-in")
        return eventService.sendUserEvent(event)
                .scheduleIOUI()
                .subscribe(
                        { },
                        { }
                )
    }

    fun fireFueStart(userId: Int): Disposable {
        val event = UserEvent(userId, "fue_start")
        return eventService.sendUserEvent(event)
            .scheduleIOUI()
            .subscribe(
                { },
                { }
            )
    }

    fun firePageViewEvent(event: UserEventPageView) {
        // Page views are only reported for a known user
        if (event.userId == 0) {
            return
        }
        // The Disposable is not returned here, so the caller cannot cancel this request.
        eventService.sendUserEventViewPage(event)
                .scheduleIOUI()
                .subscribe(
                        { },
                        { }
                )
    }

    fun fireVideoSegmentEvent(event: UserEventVideoSegment): Disposable {
        return eventService.sendUserEventVideoSegment(event)
                .scheduleIOUI()
                .subscribe(
                        { },
                        { }
                )
    }

    /**
     * Registers the bus handlers that turn request events into API calls and answer with result
     * events.
     */
    fun subscribeEvents() {
        val bus: RxBusSubscriber = RxBusSubscriber()
        bus.subscribe(GetTutoringAppointmentEvent::class, { event ->
            Interactors.client.getTutoringAppointments().scheduleIOUI().subscribe( {
                // Appointments are posted in ascending time order. A failed call posts isSuccess
                // false with null appointments.
                BusProvider.post(TutoringAppointmentLoadedEvent(
                        isSuccess = true,
                        appointments = it.appointments!!.sortedBy { info -> info.time }))
            } ,
                    { BusProvider.post(TutoringAppointmentLoadedEvent(isSuccess = false, appointments = null)) }
            )

        })
        bus.subscribe(GetTutoringFeedbackEvent::class, { event ->
            Interactors.client.getTutoringFeedback().scheduleIOUI().subscribe( {
                BusProvider.post(TutoringFeedbackLoadedEvent(
                        isSuccess = true,
                        appointments = it.appointments!!.sortedBy { info -> info.time }))
            } ,
                    { BusProvider.post(TutoringFeedbackLoadedEvent(isSuccess = false, appointments = null)) }
            )

        })
        bus.subscribe(PostTutorFeedbackEvent::class, { event ->
            Interactors.client.submitTutorFeedback(
                    event.id,
                    event.helpful,
                    event.comments).scheduleIOUI().subscribe( {
                // After a successful submit, GetTutoringFeedbackEvent is posted so the feedback
                // list is reloaded.
                BusProvider.post(TutorFeedbackLoadedEvent(isSuccess = true))
                BusProvider.post(GetTutoringFeedbackEvent())
            } ,
                    { BusProvider.post(TutorFeedbackLoadedEvent(isSuccess = false)) }
            )
        })

        // Only a successful response carries the track id back. The failure event omits it.
        bus.subscribe(SetActiveTrackRequestEvent::class) { event ->
            Interactors.client.setActiveTrack(event.trackId).executeRequest(
                { BusProvider.post(SetActiveTrackResponseEvent(true, event.trackId)) },
                { BusProvider.post(SetActiveTrackResponseEvent(false)) }
            )
        }

        // API errors are wrapped in Exceptions and logged to Crashlytics.
        bus.subscribe(ApiErrorEvent::class, {e -> Exceptions(e.error).logToCrashlytics()})
        bus.subscribe(LogoutEvent::class, { e ->
            AppController.get().logout()
            // The "wasBooted" extra lets SplashActivity know it was reopened by a logout.
            val i = Intent(AppController.get(), SplashActivity::class.java)
            i.putExtra("wasBooted", true)
            // NEW_TASK is needed because the activity is started from the application context
            // rather than an Activity. SINGLE_TOP reuses the splash screen if it is already on
            // top.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            AppController.get().startActivity(i)
        })
    }

    /**
     * Request body for postTimezone, holding only the zone string.
     */
    class TimeZone(internal var timezone: String)
}
