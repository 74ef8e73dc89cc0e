/*
 * Maps activity slugs, used as JSON keys, to their ActivityConfig. Gson fills only the keys
 * present in the response, and every absent key stays null.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class ActivityConfigResponse {
    var audiowordmatch: ActivityConfig? = null
    var memorygame: ActivityConfig? = null
    var missingwords: ActivityConfig? = null
    var wordmatch: ActivityConfig? = null
    var quiz: ActivityConfig? = null
    var quizzes: ActivityConfig? = null
    var flashcard: ActivityConfig? = null
    var wordscramble: ActivityConfig? = null
    var imagetagger: ActivityConfig? = null
    var sentencejumble: ActivityConfig? = null
    /**
     * A hyphenated key cannot be a Kotlin property name, so SerializedName binds it to this
     * property.
     */
    @SerializedName("timestampquiz-advanced")
    var timestampquizAdvanced: ActivityConfig? = null
    var listeningcomprehension: ActivityConfig? = null
    var bubblegame: ActivityConfig? = null
}
