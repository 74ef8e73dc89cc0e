/*
 * Gson target for an assessments array; the list stays null when the key is absent.
 */
package com.fennotra.news.model

class AssessmentResponse {
    var assessments: List<Assessment>? = null
}
