/*
 * Gson model that pairs a Module with a progress id and a completion flag, listed in
 * NeedsAnalysisProgress.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * isComplete is a var, so it can change after parsing.
 */
data class ModuleProgressesItem(


        @SerializedName("module")
        val module: Module,

        @SerializedName("id")
        val id: Int = 0,

        @SerializedName("is_complete")
        var isComplete: Boolean = false
) : Serializable
