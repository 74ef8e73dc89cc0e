/*
 * Pair of image URLs. Reading twoColor adds a fixed media base path in front of the stored value,
 * while fullColor is returned unchanged.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ImageUrl : Serializable {
    @SerializedName("full_color")
    var fullColor: String = ""

    @SerializedName("two_color")
    var twoColor: String = ""
        get() = "http://media.example/onboarding/$field"
}
