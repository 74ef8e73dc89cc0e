/*
 * Holds one word-to-boolean map entry as a Realm object, copying its key and value unchanged.
 */
package com.fennotra.news.datalayer

import io.realm.RealmObject

public open class RWordPerformance() : RealmObject() {
    public var key: String = ""
    public var value: Boolean = false

    public constructor(entry: Map.Entry<String, Boolean>) : this() {
        this.key = entry.key
        this.value = entry.value
    }
}
