/*
 * Holds one level per difficulty name. get falls back to defaults for unknown names, and getMerged
 * fills unset fields from defaults.
 */
package com.fennotra.news.model

class DifficultyLevels {
    private lateinit var diagnostic: DifficultyLevel
    lateinit var defaults: DifficultyLevel
    lateinit var medium: DifficultyLevel
    lateinit var easy: DifficultyLevel
    lateinit var hard: DifficultyLevel

    /**
     * Returning a field that was never assigned throws UninitializedPropertyAccessException.
     */
    operator fun get(dif: String): DifficultyLevel {
        return when (dif) {
            "diagnostic" -> diagnostic
            "medium" -> medium
            "easy" -> easy
            "hard" -> hard
            else -> defaults
        }
    }

    fun getMerged(dif: String): DifficultyLevel {
        return DifficultyLevel.mergeWithDefault(get(dif), defaults)
    }
}
