/*
 * Gson-filled word tallies by category; each field starts at 0, so a key missing from the JSON
 * reads as zero.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class WordCount() {
    val good = 0
    val excellent = 0
    val weak = 0
    val strong = 0
    @SerializedName("total_words")
    val totalWords = 0
    @SerializedName("total_words_in_filter")
    val totalWordsInFilter = 0
    val phrase = 0
    val noun = 0
    val verb = 0
    val adjective = 0
    val adverb = 0
    val starred = 0
}
