/*
 * Wraps the results list of group classes, which is empty by default.
 */
package com.fennotra.news.model

class GroupClasses {
    var results: List<GroupClass> = ArrayList()
}
