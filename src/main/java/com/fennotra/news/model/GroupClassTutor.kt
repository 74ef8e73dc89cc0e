/*
 * Tutor of a group class, holding only a name that is empty by default.
 */
package com.fennotra.news.model

class GroupClassTutor {
    val name = ""
}
