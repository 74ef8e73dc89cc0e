/*
 * Gson maps unit_id and track_id through SerializedName and the other fields by name. Absent
 * fields keep 0, an empty string or false.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The user's progress on one unit: its track and status, and whether the unit is an active one.
 */
class UnitProgresses : Serializable {
    @SerializedName("unit_id")
    var unitId: Int = 0

    @SerializedName("track_id")
    var trackId: String = ""

    var status: String = ""
    var active: Boolean = false
}
