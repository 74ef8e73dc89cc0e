/*
 * A Realm object holding only the id copied from an ActivityProgress.
 */
package com.fennotra.news.datalayer

import com.fennotra.news.model.ActivityProgress

import io.realm.RealmObject

open class RActivityProgress() : RealmObject() {
    var id = 0

    constructor(id: ActivityProgress) : this() {
        this.id = id.id
    }
}
