/*
 * Holds the tuning values for one game difficulty, where -1, or 0 for some fields, marks a value
 * as unset. mergeWithDefault builds a new level that takes each custom value that is set and
 * otherwise falls back to the defaults object, leaving both inputs unchanged.
 */
package com.fennotra.news.model

class DifficultyLevel {
    var strikes: Int = -1
    var distractorCriteria: Array<String>? = null
    var answerWordLength: Int = -1
    var stringPOSCriteria: Array<String>? = null
    var previewDuration: Int = -1
    var distractorCount: Int = -1
    var maxPointsPerRound: Int = -1
    var minPointsPerRound: Int = 0
    var secondsPerRound: Int = -1
    var scoringRoundFactor: Int = -1
    var stringsToShow: Int = 0
    var transcriptDisplayMode: String? = null

    companion object {

        /**
         * The test differs per field: strikes, answerWordLength, previewDuration and
         * distractorCount accept 0 because only -1 counts as unset, while the other numbers need a
         * positive value. For example, custom strikes 0 with default 3 gives 0, but custom
         * secondsPerRound 0 with default 30 gives 30.
         */
        fun mergeWithDefault(custom: DifficultyLevel, defaults: DifficultyLevel): DifficultyLevel {
            val difficultyLevel = DifficultyLevel()

            difficultyLevel.stringsToShow = if (custom.stringsToShow > 0) custom.stringsToShow else defaults.stringsToShow
            difficultyLevel.strikes = if (custom.strikes > -1) custom.strikes else defaults.strikes
            // The chosen array is shared by reference with its source, not copied.
            difficultyLevel.distractorCriteria = if (custom.distractorCriteria != null) custom.distractorCriteria else defaults.distractorCriteria
            difficultyLevel.answerWordLength = if (custom.answerWordLength > -1) custom.answerWordLength else defaults.answerWordLength
            difficultyLevel.stringPOSCriteria = if (custom.stringPOSCriteria != null) custom.stringPOSCriteria else defaults.stringPOSCriteria
            difficultyLevel.previewDuration = if (custom.previewDuration > -1) custom.previewDuration else defaults.previewDuration
            difficultyLevel.distractorCount = if (custom.distractorCount > -1) custom.distractorCount else defaults.distractorCount
            difficultyLevel.maxPointsPerRound = if (custom.maxPointsPerRound > 0) custom.maxPointsPerRound else defaults.maxPointsPerRound
            // minPointsPerRound starts at 0, so an unchanged custom value falls back to the
            // default.
            difficultyLevel.minPointsPerRound = if (custom.minPointsPerRound > 0) custom.minPointsPerRound else defaults.minPointsPerRound
            difficultyLevel.secondsPerRound = if (custom.secondsPerRound > 0) custom.secondsPerRound else defaults.secondsPerRound
            difficultyLevel.scoringRoundFactor = if (custom.scoringRoundFactor > 0) custom.scoringRoundFactor else defaults.scoringRoundFactor
            difficultyLevel.transcriptDisplayMode = if (custom.transcriptDisplayMode != null) custom.transcriptDisplayMode else defaults.transcriptDisplayMode

            return difficultyLevel
        }
    }
}
