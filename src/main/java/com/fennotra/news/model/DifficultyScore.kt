/*
 * Holds the reading, grammar and listening scores for one difficulty, each nullable.
 */
package com.fennotra.news.model

import java.io.Serializable

class DifficultyScore : Serializable {
    var reading: ModalScore? = null
    var grammar: ModalScore? = null
    var listening: ModalScore? = null
}
