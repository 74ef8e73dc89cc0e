/*
 * A Serializable bean whose single id field stays 0 until filled in.
 */
package com.fennotra.news.model

import java.io.Serializable

/**
 * One activity's progress entry inside a lesson progress; its id is sent with the activity's result.
 */
class ActivityProgress : Serializable {
    var id = 0
}
