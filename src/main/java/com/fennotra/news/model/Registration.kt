/*
 * Gson-mapped registration result; token and prefs keep their defaults when the JSON omits them.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class Registration {
    var fue: Fue? = null
    @SerializedName("needs_analysis")
    var needsAnalysis: NeedsAnalysis? = null
    var token: String = ""
    var prefs: Preferences = Preferences()
}
