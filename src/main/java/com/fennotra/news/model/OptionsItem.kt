/*
 * Serializable answer option with text, an id and an icon class name.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * text and id use their property names as JSON keys, while icon is read from icon_class_name.
 */
data class OptionsItem(


        val text: String = "",

        val id: Int = 0,

        @SerializedName("icon_class_name")
        val icon: String = ""
) : Serializable
