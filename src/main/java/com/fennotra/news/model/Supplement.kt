/*
 * Gson-mapped supplementary activity, whose URL and title can be set only inside the class, so
 * deserialization fills them.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class Supplement {

    @SerializedName("activity_url")
    var activityUrl: String? = null
        private set

    var title: String? = null
        private set

    /**
     * Held as a String rather than a Boolean, so callers must compare text.
     */
    @SerializedName("is_required")
    val isRequired: String = ""

    @SerializedName("is_completed")
    val isCompleted: String = ""

    val photo_url: String = ""


}
