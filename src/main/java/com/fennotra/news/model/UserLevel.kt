/*
 * Describes a user level with image, name, message and icon class mapped from snake_case JSON
 * keys; color and title have no default and must be given.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserLevel(
    @SerializedName("image_url") val imageUrl: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("message") val message: String = "",
    @SerializedName("icon_class_name") val iconClassName: String = "",
    val color: String,
    val title: String) : Serializable
