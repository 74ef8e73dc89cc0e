package com.fennotra.news.model

/**
 * Empty holder grouping the catalog's deep-link events, posted by UnitCatalogActivity once the
 * matching tab is shown.
 */
class CatalogEvent {

    /** Scrolls the media tab to the category of the given media slug (video, article, ...). */
    class SwipeRealMedia(val slug: String)

    /** Selects the unit whose id is given. */
    class SwipeUnit(val id: String)

    /** Selects the course whose id is given. */
    class SwipeCurriculaEvent(val id: String)

    /** Opens the explore lesson whose id is given. */
    class OpenLesson(val id: String)
}
