/*
 * Saves a TrackSummary in Realm, keyed by its id, with the whole summary as Gson JSON. The
 * constructor leaves track null.
 */
package com.fennotra.news.datalayer

import com.google.gson.Gson
import com.fennotra.news.model.TrackSummary
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

public open class RTrackSummary() : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var summary: String = ""
    var track: RTrack? = null

    public constructor(track: TrackSummary) : this() {
        this.id = track.id
        this.summary = Gson().toJson(track)
    }
}
