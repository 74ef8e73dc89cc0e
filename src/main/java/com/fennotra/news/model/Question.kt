/*
 * Question resource that exposes its paragraph text, or else its string's definition, as its body.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

class Question : VoxyResource() {
	@SerializedName("activity_sequence")
	var activitySequence: List<String> = emptyList()

	@SerializedName("string_key")
	var stringKey: String? = null

	var string: VoxyString? = null

	var paragraph: String? = null

	/**
	 * When paragraph is null, a null string or definition makes !! throw NullPointerException.
	 */
	override val body: String get() = paragraph ?: string!!.definition!!
}
