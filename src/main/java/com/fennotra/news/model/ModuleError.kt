/*
 * Gson model for one error message tied to a question, listed inside ModuleErrors.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * id is read from the question_id key, not from id.
 */
data class ModuleError(

        @SerializedName("message")
        val message: String,

        @SerializedName("question_id")
        val id: Int

): Serializable
