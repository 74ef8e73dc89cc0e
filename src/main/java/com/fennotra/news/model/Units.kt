/*
 * Serializable titled, coloured group of units, read from the JSON key units.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Units (
        @SerializedName("units") val units: List<UnitsItem>,
        val color: String,
        val title: String
): Serializable
