/*
 * Interest option with text, image URL and key, all empty by default.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class FueInterestElement {
    var text: String = ""

    @SerializedName("image_url")
    var imageUrl: String = ""

    var key: String = ""
}
