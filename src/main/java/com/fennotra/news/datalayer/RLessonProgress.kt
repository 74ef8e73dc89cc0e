/*
 * Copies a LessonProgress into Realm: its id and each of its activity progresses, converted in
 * order to RActivityProgress.
 */
package com.fennotra.news.datalayer

import com.fennotra.news.model.LessonProgress
import io.realm.RealmList
import io.realm.RealmObject

public open class RLessonProgress() : RealmObject() {
    public var id: Int = 0
    public var activityProgresses: RealmList<RActivityProgress> = RealmList()

    public constructor(lessonProgress: LessonProgress) : this() {
        this.id = lessonProgress.id
        this.activityProgresses.addAll(lessonProgress.activityProgresses.map { RActivityProgress(it) })
    }
}
