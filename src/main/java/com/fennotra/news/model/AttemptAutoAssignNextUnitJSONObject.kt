/*
 * Gson target for a response giving the next auto-assigned unit as string key/value pairs.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.util.HashMap

class AttemptAutoAssignNextUnitJSONObject {
    @SerializedName("next_auto_assigned_unit")
    var nextAutoAssignedUnit: HashMap<String, String>? = null
}
