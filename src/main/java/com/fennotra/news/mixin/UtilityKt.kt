/*
 * Forces any SimpleDateFormat to UTC in place and returns it for chaining.
 */
@file:JvmName("UtilityKt")

package com.fennotra.news.mixin

import java.text.SimpleDateFormat
import java.util.TimeZone

fun SimpleDateFormat.withUTCTimezone(): SimpleDateFormat {
    timeZone = TimeZone.getTimeZone("UTC")
    return this
}
