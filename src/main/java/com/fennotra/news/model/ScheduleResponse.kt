/*
 * Response that holds only preferences, which stay null if the payload lacks them.
 */
package com.fennotra.news.model

class ScheduleResponse {

    var prefs: Preferences? = null

}
