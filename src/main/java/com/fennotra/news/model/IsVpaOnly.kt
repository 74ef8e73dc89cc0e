/*
 * Wraps the is_vpa_only flag, which is false when the key is absent.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class IsVpaOnly {
    @SerializedName("is_vpa_only")
    var isVpaOnly = false
}
