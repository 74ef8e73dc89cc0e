package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Group class entity holding the title, color, image, group tutoring flag and group sessions limit.
 */
data class UserGroupClasses(
    @SerializedName("has_group_tutoring_enabled") val hasGroupTutoringEnabled: Boolean = false,
    @SerializedName("image_url") val imageUrl: String="",
    @SerializedName("group_sessions_limit") val groupSessionsLimit: String?="",
    val color: String,
    val title: String
): Serializable
