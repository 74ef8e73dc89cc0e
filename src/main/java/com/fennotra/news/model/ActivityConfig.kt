/*
 * Per-activity settings: difficultyLevels must be assigned before any read, and disabledPanes is
 * optional.
 */
package com.fennotra.news.model

class ActivityConfig {
    lateinit var difficultyLevels: DifficultyLevels
    var disabledPanes: List<String>? = null

    companion object {
        const val EASY_SLUG = "easy"
        const val MEDIUM_SLUG = "medium"
        const val HARD_SLUG = "hard"
        const val DIAGNOSTIC_SLUG = "diagnostic"
    }
}
