/*
 * Represents one vocabulary string from a lesson, with its text, definition, distractors, part of
 * speech and audio, plus timing for a practice attempt. setTiming turns epoch millisecond start
 * and end values into a whole-second duration and two formatted timestamps. Two instances are
 * equal when their keys match, they sort by text, and the companion shuffles a list in place.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import com.fennotra.news.mixin.Utility
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

@Suppress("unused", "RegExpSimplifiable")
class VoxyString : Serializable, Comparable<VoxyString> {
    @SerializedName("_id")
    var id: String? = null
    var text: String? = null
    var definition: String? = null
    var distractors: Distractor = Distractor()
    var key = ""
    /**
     * Starts at -1 until a position is assigned.
     */
    var index = -1
    var startTime = ""
    private var endTime = ""
    var totalTime = 0

    @SerializedName("audio_url")
    var audioUrl: String? = null
        get() {
            // Every read passes the stored value through Utility.formatUrl, so the getter can
            // return something other than what was set.
            return Utility.formatUrl(field)
        }

    var pos: String? = null
    @SerializedName("chosen_distractors")
    var chosenDistractors: ArrayList<String>? = null

    // Duration is kept between 1 and 120 seconds; the end time is capped accordingly
    fun setTiming(_startTime: Long, endTime: Long) {
        // Integer division truncates: 2500 ms gives 2, 500 ms gives 0 and is raised to 1, and
        // 200000 ms gives 200, which is then capped to 120 with the end moved to start plus 120000
        // ms.
        totalTime = ((endTime - _startTime) / 1000).toInt()
        if (totalTime == 0) totalTime = 1
        var endTime = endTime
        if (totalTime > 120) {
            totalTime = 120
            endTime = _startTime + 120 * 1000
        }
        // Both times use ASCII digits (Locale.US) and carry a zone offset.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US)
        startTime = sdf.format(Date(_startTime))
        this.endTime = sdf.format(Date(endTime))
    }

    override fun equals(other: Any?): Boolean {
        return if (other is VoxyString) {
            // Only key is compared, so strings with different ids or text are still equal when
            // their keys match.
            other.key == key
        } else super.equals(other)
    }

    override fun compareTo(other: VoxyString): Int {
        // Orders by text; throws a NullPointerException if either text is null.
        return text!!.compareTo(other.text!!)
    }

    override fun hashCode(): Int {
        // A null id hashes to 0.
        return id.hashCode()
    }

    companion object {
        /**
         * Fisher–Yates shuffle in place: from the last index down to 1, each slot swaps with a
         * random index from 0 to itself, so lists of size 0 or 1 are left unchanged.
         */
        fun shuffle(ar: MutableList<VoxyString>) {
            val rnd = Random()
            for (i in ar.size - 1 downTo 1) {
                val index = rnd.nextInt(i + 1)
                // Simple swap
                val a = ar[index]
                ar[index] = ar[i]
                ar[i] = a
            }
        }
    }
}
