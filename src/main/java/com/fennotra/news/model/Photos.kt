/*
 * Serializable Gson model with two image string fields that stay empty unless the JSON supplies
 * them.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Photos : Serializable {
	@SerializedName("imgres_preview")
	var imgresPreview = ""
	@SerializedName("todo_thumbnail")
	var todoThumbnail = ""
}
