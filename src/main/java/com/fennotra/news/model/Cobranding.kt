/*
 * Gson-parsed image URL and color, defaulting to empty and white.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

data class Cobranding(
    @SerializedName("image_url") var imageUrl: String = "",
    @SerializedName("color") var color: String = "#ffffff"
)
