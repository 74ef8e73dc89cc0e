/*
 * A distractor item whose equality and hash depend only on text, so items with equal text and
 * different audio match.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import com.fennotra.news.mixin.Utility
import java.io.Serializable

class DistractorItem : Serializable {
    var text: String? = null

    /**
     * Reads pass the stored value through Utility.formatUrl.
     */
    @SerializedName("audio_url")
    var audioUrl: String? = null
        get() = Utility.formatUrl(field)

    override fun equals(other: Any?): Boolean {
        return other is DistractorItem && this.text == other.text
    }

    override fun hashCode(): Int {
        return text.hashCode()
    }
}
