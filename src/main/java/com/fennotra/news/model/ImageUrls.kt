/*
 * Maps the image_url key to an ImageUrlSet, which is never null by default.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ImageUrls : Serializable {
    @SerializedName("image_url")
    var imageUrl: ImageUrlSet = ImageUrlSet()
}
