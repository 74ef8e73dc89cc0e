/*
 * Gson-mapped summary of a current resource; id defaults to empty, and the other fields stay null
 * when absent.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ResourceSummary : Serializable {
    @SerializedName("photo_url")
    var photoUrl: String? = null

    @SerializedName("lesson_offset")
    var lessonOffset: Int? = null

    var id: String = ""
    var swappable: Boolean? = null
    var title: String? = null
}
