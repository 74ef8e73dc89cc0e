/*
 * A serializable exposure record that splits a sentence into first half, highlighted word and
 * second half, with an image URL and resource id, all empty by default.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Exposure : Serializable {
    @SerializedName("resource_id")
    val resourceId: String = ""

    @SerializedName("image_url")
    val imageUrl: String = ""

    @SerializedName("first_half")
    val firstHalf: String = ""

    @SerializedName("word_to_highlight")
    val wordToHighlight: String = ""

    @SerializedName("second_half")
    val secondHalf: String = ""
}
