/*
 * Lets the user pick appointment start times from a container of buttons identified by tag, and
 * posts the choice on the event bus. The selection lives in a sorted set of button tags: a tap
 * toggles a tag, and in scheduling mode the set is cut to the tapped one. Filter data arrives
 * through restoreTutorFilterRequestData, which resets the buttons. When scheduling with a tutor,
 * it then narrows that tutor's times to the selected date and length and relabels the leading
 * buttons with them. Saved start times are then replayed as clicks. Submit posts the set and then
 * either requests scheduling or pops back.
 */
package com.fennotra.news.view.fragment.tutoring

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.squareup.otto.Subscribe
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.withUTCTimezone
import com.fennotra.news.model.Tutor
import com.fennotra.news.model.TutorAppointmentDataModel
import com.fennotra.news.model.TutorEvent
import com.fennotra.news.view.fragment.VoxyFragment
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.TimeUnit

class FSchedStartTime : VoxyFragment() {

    // The selected start times, identified by button tag
    private val mSelectedStartTimes = TreeSet<String>()
    /**
     * Read from the arguments. When true, only one start time may be chosen and submit needs a
     * selection.
     */
    private var isUserSchedulingAppointment = false
    /**
     * Length in minutes from the filter data. Above 30, a start time also needs a free slot 30
     * minutes later.
     */
    private var selectedLength: Int = 0
    /**
     * Epoch milliseconds held as a string and parsed with Long.valueOf wherever it is used.
     */
    private var selectedDate: String? = null
    private var selectedTutor: Tutor? = null

    /**
     * Tutor times that fall on the selected date.
     */
    private val validTutorStartTimes = ArrayList<Calendar>()
    /**
     * Start times that pass the length rule, in the order they are shown on the buttons.
     */
    private val validTutorHours = ArrayList<Calendar>()

    private lateinit var vTimesContainer: LinearLayout
    private var vSubmit: Button? = null

    private var is24HourFormat = false

    private inner class StartTimeButtonListener : View.OnClickListener {
        override fun onClick(v: View) {
            v.isSelected = !v.isSelected
            if (v.isSelected) {
                mSelectedStartTimes.add(v.tag.toString())
                (v as Button).setTextColor(ContextCompat.getColor(activity!!, R.color.primary))
                setCheckmarkDrawable(v, ContextCompat.getColor(activity!!, R.color.primary))
            } else {
                mSelectedStartTimes.remove(v.tag.toString())
                (v as Button).setTextColor(ContextCompat.getColor(activity!!, R.color.font_content_color))
                setCheckmarkDrawable(v, ContextCompat.getColor(activity!!, android.R.color.white))
            }

            // Only allow one start time to be selected at a time
            if (isUserSchedulingAppointment) {
                // The tapped tag becomes the only selection even if this tap just deselected it,
                // so a selection always remains. The buttons are then repainted from the set.
                mSelectedStartTimes.clear()
                mSelectedStartTimes.add(v.tag.toString())
                setupStartTimeButtonState()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_tutor_schedule_appointment_start_time, container, false)

        // Cleared on each view creation, so a recreated view starts with nothing selected.
        mSelectedStartTimes.clear()
        is24HourFormat = DateFormat.is24HourFormat(activity)
        isUserSchedulingAppointment = arguments!!.getBoolean("KEY_USER_IS_SCHEDULING_APPT", false)
        selectedTutor = arguments!!.getSerializable("KEY_USER_SELECTED_TUTOR") as Tutor?

        vSubmit = v.findViewById(R.id.btn_tutoring_start_time_submit)
        vSubmit!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Start time must have at least one value
                if (mSelectedStartTimes.isEmpty())
                    return
                val time = TutorEvent.AppointmentStartTime()
                time.appointmentStartTime = mSelectedStartTimes
                BusProvider.post(time)

                if (isUserSchedulingAppointment) {
                    // If user is scheduling an appointment
                    // Tell whoever that we need data
                    val id = v.id
                    // Posts the submit button's own id together with the scheduling flag.
                    BusProvider.post(TutorEvent.AppointmentScheduleButtonClickEvent(id, isUserSchedulingAppointment))
                } else {
                    // If not, '< back' to previous state
                    fragmentManager!!.popBackStack()
                }
            }
        })

        vTimesContainer = v.findViewById(R.id.container_start_times)

        return v
    }

    @Subscribe
    fun restoreTutorFilterRequestData(event: TutorAppointmentDataModel) {
        // Events that arrive while the fragment is not visible to the user are ignored.
        if (!userVisibleHint) {
            return
        }

        // Resets every button to unselected and attaches listeners before any tutor-specific
        // relabeling.
        setupStartTimes()

        if (isUserSchedulingAppointment) {
            if (event.length != null)
                // Only the first length and the first date from the filter data are used.
                selectedLength = event.length!!.first()

            if (event.date != null)
                selectedDate = event.date!!.first()

            if (selectedTutor != null) {
                // The order matters: filter by date, then by length, then show the matching
                // buttons.
                generateValidTutorTimes()
                generateValidTutorStartTimes()
                showValidHourButtons()
            }
        }

        // Falls back to the current selection when the event carries no start times.
        val startTime = if (event.startTime != null) event.startTime else mSelectedStartTimes

        // Loops over a copy because each performClick changes the set. Each tag goes through the
        // normal toggle path, and tags with no matching button are skipped.
        for (s in startTime!!.toList()) {
            val vStartTime = vTimesContainer.findViewWithTag<Button>(s)
            vStartTime?.performClick()
        }

        setupSubmitButtonState()
    }

    /**
     * Setup hours for when the user can pick
     */
    private fun setupStartTimes() {
        val childCount = vTimesContainer.childCount
        var b: Button
        for (i in 0 until childCount) {
            b = vTimesContainer.getChildAt(i) as Button

            // For 24 hour notation, show the tag as the text
            if (is24HourFormat) {
                val hour = b.tag
                b.text = hour.toString()
            }

            // A new listener per button. Clearing isSelected here makes the next click a select
            // rather than a deselect.
            b.setOnClickListener(StartTimeButtonListener())
            b.isSelected = false
            b.setTextColor(ContextCompat.getColor(activity!!, R.color.font_content_color))
            setCheckmarkDrawable(b, ContextCompat.getColor(activity!!, android.R.color.white))
        }
    }

    private fun generateValidTutorTimes() {
        // Tutor times are parsed as UTC timestamps with no offset. Entries that fail to parse are
        // logged and skipped.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).withUTCTimezone()

        validTutorStartTimes.clear()

        for (tutorTime in selectedTutor!!.times!!) {
            try {
                val calendar = Utility.getCalendar()
                calendar.time = format.parse(tutorTime)

                // Keeps only the times whose formatted yyyy-MM-dd matches the selected date.
                if (isTutorDateEqualToSelectedDate(calendar)) {
                    validTutorStartTimes.add(calendar)
                }

            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
    }

    private fun generateValidTutorStartTimes() {
        // Sorting puts the buttons in chronological order.
        validTutorStartTimes.sort()

        val calendar = Utility.getCalendar()
        calendar.time = Date(java.lang.Long.valueOf(selectedDate!!)!!)
        // This comparison checks only the day of year. The list already holds just the selected
        // date, because generateValidTutorTimes filters by the full date.
        val dayOfYearForSelectedDate = calendar.get(Calendar.DAY_OF_YEAR)

        validTutorHours.clear()

        for (i in validTutorStartTimes.indices) {
            if (validTutorStartTimes[i].get(Calendar.DAY_OF_YEAR) == dayOfYearForSelectedDate) {
                // Example with length 60 and slots at 10:00, 10:30 and 11:30: 10:00 is kept
                // because 10:30 exists, 10:30 is dropped because 11:00 is missing, and 11:30 is
                // dropped.
                if (selectedLength > 30) {
                    // at this point, validHours will only be added if a start time 30 mins later also exists
                    if (validTutorStartTimes.any { it.timeInMillis == validTutorStartTimes[i].timeInMillis + TimeUnit.MINUTES.toMillis(30) }) {
                        validTutorHours.add(validTutorStartTimes[i])
                    }
                } else {
                    validTutorHours.add(validTutorStartTimes[i])
                }

            }
        }
    }

    private fun isTutorDateEqualToSelectedDate(tutorCalendar: Calendar): Boolean {
        // With no selected date, no tutor time matches.
        if (selectedDate == null)
            return false

        val sdf = Utility.getDateFormat("yyyy-MM-dd")
        // Both sides go through the same formatter, so they are compared in whatever timezone
        // Utility.getDateFormat uses.
        return sdf.format(tutorCalendar.time) == sdf.format(Date(java.lang.Long.valueOf(selectedDate!!)!!))
    }

    private fun showValidHourButtons() {
        val childCount = vTimesContainer.childCount
        for (i in 0 until childCount) {
            // All buttons are hidden first. Only the first validTutorHours.size buttons are shown
            // again, and valid hours beyond the number of buttons are dropped.
            vTimesContainer.getChildAt(i).visibility = View.GONE
        }

        val format = Utility.getDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")

        for (i in validTutorHours.indices) {
            if (vTimesContainer.getChildAt(i) != null) {
                val b = vTimesContainer.getChildAt(i) as Button
                b.visibility = View.VISIBLE

                // Display hour with AM/PM and set tag as time string
                val time = validTutorHours[i].time
                b.text = formatTime(validTutorHours[i])
                // The tag becomes a full timestamp with offset. From here on, selections and
                // restored start times match buttons by this string instead of the layout's
                // original tag.
                b.tag = format.format(time)
            }
        }
    }

    private fun formatTime(calendar: Calendar): String {
        // HOUR is 12-hour based and gives 0 for noon and midnight, which show as 12.
        val vHour = calendar.get(Calendar.HOUR).let { if (it == 0) 12 else it }.toString()
        val vMinute = calendar.get(Calendar.MINUTE).toString()

        // Example: 13:05 gives HOUR 1 and MINUTE 5, which pad to "01:05PM". Midnight gives
        // "12:00AM".
        val timeVal = (if (vHour.length < 2) "0$vHour" else vHour) +
                ":" +
                (if (vMinute.length < 2) "0$vMinute" else vMinute) +
                (if (calendar.get(Calendar.AM_PM) == Calendar.AM) "AM" else "PM")

        return timeVal
    }

    private fun setupStartTimeButtonState() {
        val childCount = vTimesContainer.childCount
        var b: Button

        // Reset all buttons
        for (i in 0 until childCount) {
            b = vTimesContainer.getChildAt(i) as Button
            b.setTextColor(ContextCompat.getColor(activity!!, R.color.font_content_color))
            setCheckmarkDrawable(b, ContextCompat.getColor(activity!!, android.R.color.white))
        }

        // Set selected
        for (startTime in mSelectedStartTimes) {
            // Repaints only the tags in the set and leaves each button's isSelected flag as it is.
            b = vTimesContainer.findViewWithTag(startTime)
            b.setTextColor(ContextCompat.getColor(activity!!, R.color.primary))
            setCheckmarkDrawable(b, ContextCompat.getColor(activity!!, R.color.primary))
        }

        setupSubmitButtonState()
    }

    private fun setupSubmitButtonState() {
        // Outside scheduling mode, submit stays enabled even with nothing selected, and its click
        // handler then returns without posting.
        vSubmit!!.isEnabled = !mSelectedStartTimes.isEmpty() || !isUserSchedulingAppointment
    }

    private fun setCheckmarkDrawable(button: Button, color: Int) {
        var drawable = ContextCompat.getDrawable(activity!!, R.drawable.ic_correct)!!
        // mutate gives this button its own drawable state, so tinting one button's checkmark does
        // not tint the shared drawable on other buttons.
        drawable = drawable.mutate()
        drawable.clearColorFilter()
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY)

        // Clears the compound drawables first, then places the tinted checkmark at the end.
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
    }

    override val fragmentName get() = "Tutoring - Start Time"
}
