/*
 * Serializable unit entry read from snake_case JSON keys. Each field defaults to an empty string.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UnitsItem (
        @SerializedName("unit_name") val unitName: String = "",
        @SerializedName("unit_image_url") val unitImageUrl: String = ""
): Serializable
