package com.fennotra.news.model

/**
 * Error body of an unsuccessful response; code is filled in from the HTTP status after parsing.
 */
class ErrorResponse(var code: Int = 0, val message: String? = null)
