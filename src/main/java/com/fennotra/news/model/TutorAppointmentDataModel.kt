/*
 * Holds a tutor appointment request as sorted sets of dates, lengths and time slots, and renders
 * them as comma-joined request strings, readable labels or confirmation text. Request methods
 * flatten each set's toString output, while readable methods reformat it for the device locale and
 * its 12- or 24-hour setting. The string form of the date and start-time sets depends on the
 * caller: dates are millisecond strings or ISO timestamps, and start times are "HH:mm-HH:mm" slots
 * or ISO timestamps. The confirmation and summary methods read only the first, smallest element of
 * each set.
 */
package com.fennotra.news.model

import android.text.format.DateFormat
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Utility
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.SortedSet

class TutorAppointmentDataModel : Serializable {
    var tutor: Tutor? = null
    /**
     * Sorted as strings, so first() returns the lexicographically smallest entry; each entry is
     * epoch milliseconds or an ISO timestamp, depending on which generator reads it.
     */
    var date: SortedSet<String>? = null
    var length: SortedSet<Int>? = null
    var startTime: SortedSet<String>? = null
    var slug: String? = null
    var focus: String? = null
    var topic: String? = null

    /**
     * retrieves length request format
     *
     * @return 10,20,30
     */
    fun generateRequestLength(): String {
        var requestTimeLength = ""
        if (length != null) {
            // The set's toString gives "[10, 20, 30]"; dropping the brackets and spaces yields
            // "10,20,30", and an empty set gives "".
            requestTimeLength = Regex(" ").replace(length.toString().replace("[", "").replace("]", ""), "")
        }

        return requestTimeLength
    }

    /**
     * retrieves length readable format
     */
    fun generateReadableLength(): String {
        return if (length == null) {
            ""
        } else String.format(AppController.get().getString(R.string.minute_session), length!!.toString().replace("[", "").replace("]", ""))
    }

    /**
     * retrieves startTime request format
     * example
     *
     * @return 12:10-12:20,13:10-13:40
     */
    fun generateRequestStartTimes(): String {
        var requestStartTimes = ""
        if (startTime != null) {
            requestStartTimes = Regex(" ").replace(startTime.toString().replace("[", "").replace("]", ""), "")
        }

        return requestStartTimes
    }

    /**
     * retrieves startTime readable format
     * example
     *
     * @return 12:10-12:20pm, 1:15-1:45pm
     */
    fun generateReadableStartTimes(): String {
        var readableTimes = ""

        if (startTime == null) return ""

        val is24HourFormat = DateFormat.is24HourFormat(AppController.get())

        val requestFormattedTime = SimpleDateFormat("HH:mm", Locale.getDefault())
        val uiFormattedTime = SimpleDateFormat("h:mm", Locale.getDefault())
        val uiFormattedTimeAM_PM = SimpleDateFormat("h:mma", Locale.getDefault())

        if (is24HourFormat) {
            // In 24-hour mode the slots are kept as sent and joined with ", ".
            readableTimes = startTime!!.toString().replace("[", "").replace("]", "")
        } else {
            for (time in startTime!!) {
                try {
                    // A slot such as "13:10-13:40" becomes "1:10-1:40PM": only the end time gets
                    // the AM/PM marker, which is lowercased at the return.
                    val startTime = time.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    val endTime = time.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                    val startTimeFormatted = uiFormattedTime.format(requestFormattedTime.parse(startTime))
                    val endTimeFormatted = uiFormattedTimeAM_PM.format(requestFormattedTime.parse(endTime))
                    readableTimes += "$startTimeFormatted-$endTimeFormatted, "
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            }
            // Cuts the trailing ", " left by the loop; if no slot was formatted, readableTimes
            // stays empty.
            if (readableTimes.lastIndexOf(",") > -1) {
                readableTimes = readableTimes.substring(0, readableTimes.lastIndexOf(","))
            }
        }

        return readableTimes.toLowerCase().trim { it <= ' ' }
    }

    /**
     * retrieves start and end time for user confirmation
     *
     * @return 12:10PM-12:20PM
     */
    @Throws(ParseException::class)
    fun generateConfirmationStartTime(): String {
        val DEFAULT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        Utility.setTimeZone(DEFAULT)

        val TIME_HOUR_SECOND_AA = SimpleDateFormat("h:mmaa", Locale.getDefault())
        Utility.setTimeZone(TIME_HOUR_SECOND_AA)

        val startTime = Utility.getCalendar()
        // Here startTime holds an ISO timestamp, and only the first entry and the first length are
        // used: a start of 12:10 with a length of 10 gives "12:10PM-12:20PM".
        startTime.time = DEFAULT.parse(this.startTime!!.first())
        val endTime = startTime.clone() as java.util.Calendar
        endTime.add(java.util.Calendar.MINUTE, length!!.first())
        return TIME_HOUR_SECOND_AA.format(startTime.time) + "-" + TIME_HOUR_SECOND_AA.format(endTime.time)
    }

    /**
     * retrieves date request format
     *
     * @return 2017-05-26,2017-06-26
     */
    fun generateRequestDates(): String {
        var tempDates = ""
        // The early return matters because on an empty set the substring below would get a
        // negative end index.
        if (date == null || date!!.isEmpty()) return ""

        val YYYY_MM_DD = Utility.getDateFormat("yyyy-MM-dd")

        val dateClone = Utility.getCalendar()

        // Each entry is parsed as epoch milliseconds into the one reused calendar; a non-numeric
        // entry throws NumberFormatException.
        for (date in date!!) {
            dateClone.timeInMillis = java.lang.Long.valueOf(date).toLong()
            tempDates += YYYY_MM_DD.format(dateClone.time) + ","
        }

        return tempDates.substring(0, tempDates.length - 1)
    }

    /**
     * retrieves date readable format, one line per month
     *
     * @return May 26, 27
     */
    fun generateReadableDates(): String {
        var tempDates = ""

        if (date == null) return ""

        val DD = SimpleDateFormat("d", Locale.getDefault())
        Utility.setTimeZone(DD)

        // Keyed by full month name only, so same-named months from different years merge, and the
        // HashMap gives no fixed line order.
        val uiDates = HashMap<String, ArrayList<String>>()

        val dateClone = Utility.getCalendar()

        for (date in date!!) {
            dateClone.timeInMillis = java.lang.Long.valueOf(date).toLong()
            val MM = SimpleDateFormat("MMMM", Locale.getDefault()).format(dateClone.time)
            if (!uiDates.containsKey(MM)) {
                uiDates[MM] = ArrayList()
            }
            uiDates[MM]!!.add(DD.format(dateClone.time))
        }

        for ((key, value) in uiDates) {
            // Each month becomes one line such as "May 26, 27"; the final trim removes the last
            // newline.
            tempDates += key + " " + value.toString().replace("[", "").replace("]", "") + "\n"
        }

        return tempDates.trim { it <= ' ' }
    }

    /**
     * retrieves date for user confirmation
     *
     * @return Fri, May 26
     */
    fun generateConfirmationDate(): String {
        val EEEE_MMMM_D = Utility.getDateFormat("E, MMMM d")
        val calendar = Utility.getCalendar()
        // Requires a non-empty date set whose first entry is in milliseconds.
        calendar.timeInMillis = date!!.first().toLong()
        return EEEE_MMMM_D.format(calendar.time)
    }

    /**
     * retrieves date for summary screen
     *
     * @return Fri, May 26
     */
    @Throws(ParseException::class)
    fun generateSummaryDate(): String {
        val DEFAULT = Utility.getDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val EEEE_MMMM_D = Utility.getDateFormat("E, MMMM d")
        val calendar = Utility.getCalendar()
        // Unlike the other date methods, this expects the first entry as a yyyy-MM-dd'T'HH:mm:ss
        // string.
        calendar.time = DEFAULT.parse(date!!.first())
        return EEEE_MMMM_D.format(calendar.time)
    }
}
