/*
 * Runtime exception carrying only a message, with no added fields.
 */
package com.fennotra.news.api

class ActivityCompleteException(message: String) : RuntimeException(message)
