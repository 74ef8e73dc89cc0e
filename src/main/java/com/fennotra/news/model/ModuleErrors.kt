/*
 * Gson model of an error response with per-question ModuleError entries and general messages from
 * non_field_errors.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Both lists are nullable, so callers must handle either list being absent.
 */
data class ModuleErrors(

        @SerializedName("errors")
        val errors: List<ModuleError>?,

        @SerializedName("non_field_errors")
        val nonFieldErrors: List<String>?

): Serializable
