/*
 * Gson model for a module from JSON, with snake_case keys mapped to camelCase properties; it holds
 * QuestionsItem entries and sits inside ModuleProgressesItem and ModuleRequest.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every property has a default, so JSON keys that are missing leave nulls or an id of 0; question
 * reads the plural questions key.
 */
data class Module(


        @SerializedName("prompt_text")
        val promptText: String? = null,

        @SerializedName("mobile_image_url")
        val imageUrl: String? = null,

        @SerializedName("name")
        val name: String? = null,

        @SerializedName("description")
        val description: String? = null,

        @SerializedName("id")
        val id: Int = 0,

        @SerializedName("slug")
        val slug: String? = null,

        @SerializedName("help_text")
        val helpText: String? = null,

        @SerializedName("questions")
        val question: List<QuestionsItem>? = null
) : Serializable
