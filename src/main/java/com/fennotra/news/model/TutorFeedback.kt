/*
 * Serializable tutor feedback record with integer skill scores, free-form text and flags.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TutorFeedback : Serializable {
    /**
     * Gson reads no_show into this field; every other field uses its Kotlin name as its JSON key.
     */
    @SerializedName("no_show")
    var noShow: Boolean = false
    var fluency: Int = 0
    var listening: Int = 0
    var vocabulary: Int = 0
    var pronounciation: Int = 0
    var grammar: Int = 0
    var freeform: String? = null
    var next: String? = null
    var read: Boolean = false
}
