/*
 * Turns a nullable Int into text, using the default for null.
 */
package com.fennotra.news

object Util {
    fun intToString(i: Int?, def: Int): String {
        var intValue = def

        if (i != null) {
            intValue = i
        }

        return intValue.toString()
    }
}
