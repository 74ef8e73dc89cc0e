/*
 * Realm model keyed by url that holds resource ids and an optional absolute local file path.
 */
package com.fennotra.news.datalayer

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File

open class StringAudio() : RealmObject() {

    @PrimaryKey
    var url: String = ""
    var resIds: RealmList<String?> = RealmList()
    var file: String? = null

    constructor(url: String, resourceId: String?, file: File? = null) : this() {
        this.url = url
        this.file = file?.absolutePath
        if (!resIds.contains(resourceId)) {
            resIds.add(resourceId)
        }
    }

    /**
     * Equality and hashCode use url alone, so objects sharing a url match whatever their ids or
     * file.
     */
    override fun equals(other: Any?): Boolean {
        return url == (other as StringAudio).url
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }
}
