/*
 * Holds one score per skill plus a total, and getScoresMap exposes them as a fresh map keyed by
 * section name.
 */
package com.fennotra.news.model

class Scores {

    var total: Long = 0L
    var reading: Long = 0L
    var listening: Long = 0L
    var grammar: Long = 0L
    var vocabulary: Long = 0L
    var writing: Long = 0L
    /**
     * Private, so callers can read speaking only through getScoresMap.
     */
    private var speaking: Long = 0L

    fun getScoresMap(): HashMap<String, Long> {
        val map = hashMapOf<String, Long>()
        // The total is published under the key "overview", not "total".
        map["overview"] = total
        map["grammar"] = grammar
        map["vocabulary"] = vocabulary
        map["writing"] = writing
        map["listening"] = listening
        map["reading"] = reading
        map["speaking"] = speaking
        return map
    }
}
