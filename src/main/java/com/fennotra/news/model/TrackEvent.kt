/*
 * Groups the event classes for track actions: start clicks, loaded summaries, set-active requests
 * and replies, and summary reloads.
 */
package com.fennotra.news.model

class TrackEvent {

    class StartTrackClickEvent

    class ActiveTracksSummaryLoadedEvent(val trackSummaries: List<TrackSummary>)

    class SetActiveTrackRequestEvent(val trackId: Int)

    class SetActiveTrackResponseEvent(val isSuccess: Boolean, val trackId: Int? = null)

    class ReloadTrackSummaryEvent
}
