/*
 * Declares what an activity's host provides: the strings and distractors the activity draws on,
 * its resource id, difficulty and analytics name, and the ways to report the activity as finished.
 */
package com.fennotra.news.view.fragment.activities

import com.fennotra.news.mixin.Vars
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.VoxyString

interface ActivityHandler {

    /**
     * These strings are used as distractors for the current activity
     */
    val allPossibleDistractors: List<VoxyString>?

    var correctStrings: ArrayList<String>
    val allStrings: List<VoxyString>
    fun showWordList(word: String)
    val resourceId: String?
    val GAName: String

    val difficulty: String
    /**
     * Completion can be reported as counts of correct and incorrect answers, optionally with extra
     * completion info.
     */
    fun finishCurrentActivity(correct: Int, incorrect: Int, type: Vars.EActivityType)

    fun finishCurrentActivity(correct: Int, incorrect: Int, type: Vars.EActivityType, extra: ActivityCompleteInfo)

    /**
     * Completion can also be reported as the lists of correct and incorrect word keys themselves,
     * again optionally with extra info.
     */
    fun finishCurrentActivity(correctWordKeys: ArrayList<VoxyString>, incorrectWordKeys: ArrayList<VoxyString>, type: Vars.EActivityType)

    fun finishCurrentActivity(correctWordKeys: ArrayList<VoxyString>, incorrectWordKeys: ArrayList<VoxyString>, type: Vars.EActivityType, extra: ActivityCompleteInfo)
}
