/*
 * A word list plus overall and in-filter totals; JSON keys that are missing keep the empty or zero
 * defaults.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import kotlin.collections.emptyList

class Words(
    val words: List<Word> = emptyList(),
    @SerializedName("total_words")
    val total: Int = 0,
    @SerializedName("total_words_in_filter")
    val totalInFilter: Int = 0
)
