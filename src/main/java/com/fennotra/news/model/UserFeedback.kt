/*
 * Two nullable strings, so an unanswered question stays null rather than empty.
 */
package com.fennotra.news.model

import java.io.Serializable

/**
 * The learner's feedback on a session: helpful is "true"/"false", both stay null until given.
 */
class UserFeedback : Serializable {
    var helpful: String? = null
    var comments: String? = null
}
