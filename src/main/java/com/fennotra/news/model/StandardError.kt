package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * errorCode is 0 when the JSON has no "error_code" field.
 */
class StandardError {
    @SerializedName("error_code")
    var errorCode: Int = 0
}
