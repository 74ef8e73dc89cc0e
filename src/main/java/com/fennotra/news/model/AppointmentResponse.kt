/*
 * Gson target for an appointments array; the list stays null when that key is absent.
 */
package com.fennotra.news.model

class AppointmentResponse {
    var appointments: List<Appointment>? = null
}
