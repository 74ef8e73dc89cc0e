/*
 * Holds a name, a time value and text.
 */
package com.fennotra.news.model

import java.io.Serializable

class CUnit : Serializable {
    var name: String? = null
    var time: Double = 0.toDouble()
    var text = ""

    /**
     * Appends a colon to name and throws when name is null.
     */
    fun getPerson(): String {
        return name!! + ":"
    }
}
