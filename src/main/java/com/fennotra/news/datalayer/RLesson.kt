/*
 * Stores a lesson in Realm as its Gson JSON along with copies of its activities, activity sequence
 * and optional progress. Completion is worked out by comparing the stored activity count with the
 * sequence length. removeProgress later empties the activities inside a write transaction.
 */
package com.fennotra.news.datalayer

import com.google.gson.Gson
import com.fennotra.news.model.Lesson
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

public open class RLesson() : RealmObject() {
    @PrimaryKey
    public var id: String = ""
    public var activityDifficulty: String = "medium"
    public var complete: Boolean = false
    public var activities: RealmList<RActivity> = RealmList()
    public var activitySequence: RealmList<String> = RealmList()

    // Only readable while the managed object is still valid
    public var lessonProgress: RLessonProgress? = null
        get() {
            return if (isValid) {
                field
            } else {
                null
            }
        }

    public var resource: CachedVoxyResource? = null
    public var lesson: String = ""

    /**
     * Realm fills this with each RTrack whose lessons list holds this lesson.
     */
    @LinkingObjects("lessons")
    public val track: RealmResults<RTrack>? = null

    public constructor(
        lesson: Lesson,
        isFullCached: Boolean = false,
        isPractice: Boolean = false
    ) : this() {
        // Throws if the lesson has no resource, because that resource supplies both the id and the
        // cached resource.
        this.id = lesson.resource!!.id
        val lessonJson = Gson().toJson(lesson)
        this.lesson = lessonJson
        this.resource = CachedVoxyResource(lesson.resource!!, isFullCached, isPractice)
        this.activitySequence.addAll(lesson.activitySequence)
        this.activities.addAll(lesson.activities.map { RActivity(it) })
        if (lesson.lessonProgress != null) {
            this.lessonProgress = RLessonProgress(lesson.lessonProgress!!)
        }
        this.complete = lesson.complete
        this.activityDifficulty = lesson.activityDifficulty
    }

    /**
     * Counts the stored activities. If that list is no longer valid, it falls back to the sequence
     * length, and if that list is also invalid, to 0.
     */
    public val progress: Int get() {
        return if (activities.isValid) {
            activities.size
        } else if (activitySequence.isValid) {
            activitySequence.size
        } else {
            0
        }
    }

    /**
     * Example: 3 stored activities against a 5-step sequence gives false. An exception while
     * reading counts as complete.
     */
    public val isComplete: Boolean get() = runCatching { progress == activitySequence.size }.getOrDefault(true)

    /**
     * After clearing, progress drops to 0, so isComplete is false unless the sequence is empty.
     */
    public fun removeProgress() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                this.activities.clear()
            }
        }
    }
}
