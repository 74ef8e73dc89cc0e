package com.fennotra.news.view.fragment.activities

import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.VoxyString

/**
 * Contract between an activity fragment and its host for word lists, metadata and reporting
 * results.
 */
interface ActivityHandler {

    /**
     * These strings are used as distractors for the current activity
     */
    fun getAllPossibleDistractors(): List<VoxyString>

    fun getCorrectStrings(): ArrayList<String>
    fun setCorrectStrings(correctStrings: ArrayList<String>)
    fun getAllStrings(): List<VoxyString>
    fun showWordList(word: String)
    fun getResourceId(): String
    fun getGAName(): String

    fun getDifficulty(): String
    /**
     * Overloads report either plain counts or the word keys themselves, with or without extra
     * completion info.
     */
    fun finishCurrentActivity(correct: Int, incorrect: Int, type: Vars.EActivityType)

    fun finishCurrentActivity(correct: Int, incorrect: Int, type: Vars.EActivityType, extra: ActivityCompleteInfo?)

    fun finishCurrentActivity(correctWordKeys: ArrayList<VoxyString>, incorrectWordKeys: ArrayList<VoxyString>, type: Vars.EActivityType)

    fun finishCurrentActivity(correctWordKeys: ArrayList<VoxyString>, incorrectWordKeys: ArrayList<VoxyString>, type: Vars.EActivityType, extra: ActivityCompleteInfo?)
}
