/*
 * Serializable Gson model holding two Units values, a level, group and private class data, and a
 * title that Gson maps by its field name.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Overview(

	@SerializedName("auto_assigned_units") val autoAssignedUnits: Units,
	@SerializedName("level") val level: UserLevel,
	@SerializedName("recommended_units") val recommendedUnits: Units,
	@SerializedName("group_classes") val groupClasses: UserGroupClasses,
	@SerializedName("private_classes") val privateClasses: PrivateClasses,
	val title: String

) : Serializable
