/*
 * Serializable wrapper that places one optional Module under a module JSON key.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ModuleRequest(


        @SerializedName("module")
        val module: Module? = null
) : Serializable
