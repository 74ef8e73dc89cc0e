/*
 * Holds a vocabulary word read from JSON, with definition, strength, category, exposures, an
 * example, audio and its string key. The Transient fields are skipped by Java serialization and by
 * Gson, so isKnown and isExpanded hold only in-memory display state; views can be set only inside
 * the class.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import kotlin.jvm.Transient

class Word : Serializable {

    val word = ""

    val definition = ""

    val strength = ""

    val category = ""

    val exposures: List<Exposure> = emptyList()

    val example:String = ""

    @SerializedName("audio_url")
    val audioUrl:String = ""

    @SerializedName("string_key")
    val stringKey:String = ""

    @Transient
    var isKnown: Boolean? = null

    @Transient
    var isExpanded: Boolean = false

    var views: Int = 0
        private set

    var favorite = false
}
