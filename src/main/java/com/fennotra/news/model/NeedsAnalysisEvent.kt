package com.fennotra.news.model

/**
 * Marker classes used as event types; only EnabledFeaturesLoaded carries data.
 */
class NeedsAnalysisEvent {

    class UserChangeSth

    class ContentSizeWillChange

    class ContentSizeChanged

    class EnabledFeaturesLoaded(val features: Features)
}
