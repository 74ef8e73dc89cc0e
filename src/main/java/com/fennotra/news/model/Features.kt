/*
 * Feature flags mapped from snake_case JSON keys; each stays false when its key is missing.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class Features {
    @SerializedName("enable_group_sessions_on_mobile")
    var isGroupClassEnabled = false

    @SerializedName("has_private_tutoring_enabled")
    var hasPrivateTutoringEnabled = false

    @SerializedName("has_word_bank_enabled_for_android")
    var isWordBankEnabledForAndroid = false
}
