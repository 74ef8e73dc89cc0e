package com.fennotra.news.model

/**
 * Marker classes used as event types; only EnabledFuturesLoaded carries data.
 */
class NeedsAnalysisEvent {

    class UserChangeSth

    class ContentSizeWillChange

    class ContentSizeChanged

    class EnabledFuturesLoaded(val features: Features)
}
