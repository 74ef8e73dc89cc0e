/*
 * User event payload written by Gson with an event type, user id, platform and an optional success
 * flag. The two constructors differ only in whether the flag is set.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class UserEvent {

    @SerializedName("event_type")
    private var eventType: String

    @SerializedName("Success_Flag")
    private var successFlag: Int? = null

    /**
     * Has no annotation, so Gson uses the key platform.
     */
    internal var platform = "Android"

    @SerializedName("user_id")
    private var userId: Int = 0

    constructor(userId: Int, eventType: String) {
        this.userId = userId
        this.eventType = eventType
    }

    constructor(success: Boolean, userId: Int, eventType: String) {
        // true becomes 1 and false becomes 0. The first constructor leaves this field null, and
        // Gson omits null fields by default.
        this.successFlag = if (success) 1 else 0
        this.userId = userId
        this.eventType = eventType
    }
}
