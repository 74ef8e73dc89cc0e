/*
 * Serializable Gson model of private tutoring data; color and title have no defaults or
 * SerializedName, so Gson fills them by field name.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PrivateClasses(

    @SerializedName("hours")
    val hours: Double? = 0.0,

    @SerializedName("has_private_tutoring_enabled")
    val hasPrivateTutoringEnabled: Boolean = false,

    @SerializedName("image_url")
    val imageUrl: String = "",

    val color: String,

    val title: String


) : Serializable
