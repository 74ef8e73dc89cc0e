/*
 * Goal option with text, an id read from the id key, and image URLs.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class FueGoalElement {
    var text: String = ""

    @SerializedName("id")
    var _id: String = ""

    @SerializedName("image_urls")
    var imageUrls: ImageUrls = ImageUrls()
}
