/*
 * Serializable choices: a proficiency, goal and interest string lists that may be null, and a
 * version starting at zero.
 */
package com.fennotra.news.model

import java.io.Serializable
import java.util.ArrayList

class FueLevel : Serializable {
    var proficiency: String? = null
    var goals: ArrayList<String>? = null
    var interests: ArrayList<String>? = null
    var version = 0
}
