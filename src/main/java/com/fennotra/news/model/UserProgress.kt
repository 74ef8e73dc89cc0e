/*
 * Holds whether the terms were accepted, mapped from accept_terms_and_conditions into isRead, and
 * the optional list of active goals.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class UserProgress(

    @SerializedName("accept_terms_and_conditions")
    val isRead: Boolean = false,

    @SerializedName("active_units")
    val activeUnits: List<Goal>? = null
)
