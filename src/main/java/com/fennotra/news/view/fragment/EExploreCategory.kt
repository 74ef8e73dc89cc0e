/*
 * Explore categories, each paired with a lowercase string value used to identify it.
 */
package com.fennotra.news.view.fragment

enum class EExploreCategory(val stringValue: String) {
    ALL_LESSONS("all"),
    POPULAR("popular"),
    READ("read"),
    CONVERSE("converse"),
    IMAGES("view"),
    DOWNLOADED("cached"),
    VIDEOS("watch")
}
