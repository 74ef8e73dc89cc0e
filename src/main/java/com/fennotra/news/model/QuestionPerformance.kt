/*
 * Captures one answered question: the word's key, its timing from the given word, and whether it
 * was answered correctly.
 */
package com.fennotra.news.model

class QuestionPerformance(word: VoxyString, correct: Boolean?) {

    internal var correct: Boolean? = null
    internal var word: String
    internal var time: Int? = null
    internal var start: String

    init {
        this.word = word.key
        time = word.totalTime
        start = word.startTime
        this.correct = correct
    }
}
