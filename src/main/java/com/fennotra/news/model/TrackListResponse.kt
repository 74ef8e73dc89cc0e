/*
 * Response wrapper for a track array, which stays null when the payload omits it.
 */
package com.fennotra.news.model

class TrackListResponse {
    var tracks: Array<Track>? = null
}
