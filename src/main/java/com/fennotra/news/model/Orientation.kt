/*
 * Gson-mapped, serializable holder for the optional voxy_features list of VoxyFeature entries.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Orientation(

    @SerializedName("voxy_features")
    val voxyFeatures: List<VoxyFeature>?

) : Serializable
