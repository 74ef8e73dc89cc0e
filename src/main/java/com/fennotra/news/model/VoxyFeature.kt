/*
 * Describes a feature by color, image, name and description; color defaults to the hex string #FFF
 * and the rest to empty strings.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VoxyFeature(
    @SerializedName("color") val color: String = "#FFF",
    @SerializedName("image_url") val imageUrl: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("description") val description: String = "") : Serializable
