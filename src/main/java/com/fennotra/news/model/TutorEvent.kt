/*
 * Defines the event and holder classes that carry tutoring data and user actions between
 * components. Load events pair a success flag with an appointment list that may be null. The
 * holder classes keep the slug, focus, topic, start times, lengths and dates chosen while booking.
 */
package com.fennotra.news.model

import androidx.fragment.app.FragmentManager
import java.util.SortedSet
import java.util.TreeSet

class TutorEvent {
    class TutoringAppointmentLoadedEvent(val isSuccess: Boolean, val appointments: List<Appointment>?)

    class TutoringFeedbackLoadedEvent(val isSuccess: Boolean, val appointments: List<Appointment>?)

    class TutorFeedbackLoadedEvent(val isSuccess: Boolean)

    class BookTutoringAppointmentButtonClickEvent

    class StartOverTutoringAppointmentButtonClickEvent

    /**
     * The same button and scheduling pair is carried by AppointmentScheduleButtonClickEvent, so
     * handlers tell the two apart by type alone.
     */
    class AppointmentStepButtonClickEvent(val button: Int, val isScheduling: Boolean)

    class AppointmentScheduleButtonClickEvent(val button: Int, val isScheduling: Boolean)

    class AppointmentFocus {
        /**
         * This property must be set to a non-null value before it is read, because the getter
         * asserts non-null with !!; the same applies to appointmentFocus and appointmentTopic.
         */
        var appointmentSlug: String? = null
            get() = (if (field!!.isEmpty()) "" else field) as String?

        var appointmentFocus: String? = null
            get() = (if (field!!.isEmpty()) "" else field) as String?
    }

    class AppointmentTopic {
        var appointmentTopic: String? = null
            get() = (if (field!!.isEmpty()) "" else field) as String?
    }

    class AppointmentStartTime {
        /**
         * Strings sort lexicographically, so "10:00" comes before "9:00". The getter returns null
         * for an empty set, so callers see null until a value is added.
         */
        var appointmentStartTime: SortedSet<String>? = TreeSet()
            get() = if (field!!.isEmpty()) null else field
    }

    class AppointmentLength {
        /**
         * Integers sort numerically, for example 30 before 60. An empty set reads as null.
         */
        var appointmentLength: SortedSet<Int>? = TreeSet()
            get() = if (field!!.isEmpty()) null else field
    }

    class AppointmentDate {
        var appointmentDate: SortedSet<String>? = TreeSet()
            get() = if (field!!.isEmpty()) null else field
    }

    class ScheduleAppointmentWithTutorEvent

    class TutorFeedbackItemClickEvent(var appointment: Appointment?)

    class TutorChangesAndCancellationPolicyClickEvent

    class LearnerAppointmentClickEvent(var appointment: Appointment?)

    class CancelTutorAppointmentEvent(var appointment: Appointment?)

    /**
     * Carries the FragmentManager whose back stack the receiver should pop.
     */
    class PopBackStackEvent(val fragmentManager: FragmentManager)

    class GetTutoringAppointmentEvent

    class GetTutoringFeedbackEvent

    /**
     * All three values are plain strings, including helpful.
     */
    class PostTutorFeedbackEvent(val id: String, val helpful: String, val comments: String)

}
