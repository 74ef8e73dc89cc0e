/*
 * Holds four distractor lists, each empty by default, and returns them either by type key or
 * merged into one list.
 */
package com.fennotra.news.model

import java.io.Serializable

class Distractor : Serializable {
    var synonym: List<DistractorItem> = emptyList()
    private var antonym: List<DistractorItem> = emptyList()
    private var orthographic: List<DistractorItem> = emptyList()
    private var syntactic: List<DistractorItem> = emptyList()
    /**
     * Builds a new list on each read in synonym, antonym, orthographic, syntactic order, and keeps
     * duplicates.
     */
    val all: List<DistractorItem>
        get() = synonym + antonym + orthographic + syntactic

    /**
     * Any key other than the four exact lowercase names gives an empty list.
     */
    fun getByType(type: String): List<DistractorItem> {
        return when (type) {
            "synonym" -> synonym
            "orthographic" -> orthographic
            "antonym" -> antonym
            "syntactic" -> syntactic
            else -> emptyList()
        }
    }
}
