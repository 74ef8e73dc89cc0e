/*
 * Holds a product code and its number of tutoring credits, both mapped from snake_case JSON keys.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class VoxyProduct : Serializable {
    @SerializedName("product_code")
    var productCode: String? = null

    @SerializedName("tutoring_credits")
    var tutoringCredits: Int = 0
}
