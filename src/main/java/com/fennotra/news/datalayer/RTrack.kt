/*
 * Persists a track as its Gson JSON together with a Realm list of lessons, and picks the current
 * lesson from that list.
 */
package com.fennotra.news.datalayer

import com.google.gson.Gson
import com.fennotra.news.model.Track
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

public open class RTrack() : RealmObject() {
    @PrimaryKey
    public var id: String = ""
    public var track: String = ""
    public var lessons: RealmList<RLesson> = RealmList()

    public constructor(track: Track) : this() {
        this.id = track.id
        val jsonTrack = Gson().toJson(track)
        this.track = jsonTrack
        // Only the first lesson that has a resource is stored
        track.lessons.firstOrNull { it.resource != null }?.let {
            lessons.add(RLesson(it, true, false))
        }
    }

    /**
     * Returns null when there are no lessons, or else the first incomplete one. If every lesson is
     * complete, it returns the last, so two complete lessons give the second.
     */
    public val currentLesson: RLesson? get() {
        return if (lessons.isEmpty()) null else lessons.firstOrNull { !it.isComplete } ?: lessons.last()!!
    }
}
