/*
 * Realm row holding an ActivityCompleteInfo as Gson JSON, keyed by its creation time in
 * milliseconds as a string, with its resource id and a failure counter starting at zero.
 */
package com.fennotra.news.model

import com.google.gson.Gson

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ActivityCompleteInfoCache : RealmObject {

    constructor() {
        this.time = ""
        this.data = ""
    }

    constructor(data: ActivityCompleteInfo) : this() {
        val gson = Gson()
        val dataStr = gson.toJson(data)
        this.data = dataStr
        this.time = System.currentTimeMillis().toString()
        this.resId = data.resourceId
        this.failCounter = 0
    }


    @PrimaryKey
    var time: String = ""
    var data: String = ""
    var failCounter: Int = 0
    var resId: String? = null

}
