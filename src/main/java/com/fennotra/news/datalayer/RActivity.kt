/*
 * Copies an Activity's answer counts and its word performances, each wrapped as RWordPerformance,
 * into a Realm object.
 */
package com.fennotra.news.datalayer

import com.fennotra.news.model.Activity

import io.realm.RealmList
import io.realm.RealmObject

open class RActivity() : RealmObject() {

    var correctAnswers = 0;

    var totalAnswers = 0;

    var wordPerformance: RealmList<RWordPerformance> = RealmList()

    init {
        wordPerformance = RealmList()
    }

    constructor(activity: Activity) : this() {
        this.correctAnswers = activity.correctAnswers
        this.totalAnswers = activity.totalAnswers

        // Entries go into the list that init has just emptied, in the source order.
        this.wordPerformance.addAll(activity.wordPerformance.map { RWordPerformance(it) })
    }
}
