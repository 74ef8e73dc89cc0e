/*
 * Serializable tutor profile whose fields default to empty strings, false or null; two JSON keys
 * map through Gson's SerializedName to camel-case properties.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Tutor : Serializable {
    var name = ""
    var proficiency: IntArray? = null
    var specialty = ""
    var personal = ""
    var nationality = ""
    var languages = ""
    var education = ""
    var certification = false
    var times: Array<String>? = null
    var teaching = ""

    @SerializedName("image_url_mobile")
    var imageUrlMobile = ""

    @SerializedName("tutor_id")
    var tutorId = ""
}
