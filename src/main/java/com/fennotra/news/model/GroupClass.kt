/*
 * A group class session read from JSON. Most properties have private setters, so outside code can
 * read them but not assign them. Defaults are empty strings, zero and an empty list.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class GroupClass {
    var id = 0
        private set

    @SerializedName("available_reservations")
    var availableReservations = 0
        private set

    /**
     * Only canJoin and reserved can be set by callers.
     */
    @SerializedName("can_join")
    var canJoin = false
    var reserved = false

    @SerializedName("tutor")
    var tutor: GroupClassTutor? = null
        private set

    @SerializedName("time")
    var time = ""
        private set

    var date = ""
        private set

    @SerializedName("supplement")
    val supplement: Supplement = Supplement()

    var title = ""
        private set


    /**
     * The joining window bounds stay as raw strings and are never parsed here.
     */
    @SerializedName("end_of_joining_window")
    var endOfJoiningWindow = ""
        private set

    @SerializedName("start_of_joining_window")
    var startOfJoiningWindow = ""
        private set
    var levels : List<Level> = emptyList()
        private set
}
