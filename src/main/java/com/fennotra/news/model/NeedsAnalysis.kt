/*
 * Gson model with needs-analysis progress ids and a flag for whether the feature is enabled on
 * Android.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * By default, id is the one-element list [0] and isNAEnabled is false.
 */
class NeedsAnalysis constructor(

        @SerializedName("needs_analysis_progress_id")
        val id: List<Int> = listOf(0),

        @SerializedName("has_needs_analysis_enabled_for_android")
        val isNAEnabled: Boolean = false
)
