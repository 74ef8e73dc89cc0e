/*
 * Holds the tutors array from a filter response; it is null when absent.
 */
package com.fennotra.news.model

class FilterResponse {
    var tutors: Array<Tutor>? = null
}
