/*
 * Gson-mapped question with its options, widget type, help text and saved answer progress, kept
 * Serializable for Java serialization. The hand-written equals and hashCode replace the data-class
 * versions so that the mutable isWrong flag never affects equality or hashing.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class QuestionsItem(

		@field:SerializedName("is_required")
	val isRequired: Boolean = false,

		@field:SerializedName("image_url")
	val imageUrl: String = "",

	val options: List<OptionsItem>?,

	val id: Int = 0,

	val text: String = "",

	val category: String = "",

		@field:SerializedName("widget_type")
	val widgetType: WidgetTypeString,

		@field:SerializedName("help_text")
	val helpText: String = "",

		@field:SerializedName("question_progresses")
	val questionProgresses: MutableList<QuestionProgresses> = ArrayList(),

		var isWrong: Boolean? = false

) : Serializable {

	// isWrong is not part of equality or the hash code
	override fun equals(other: Any?): Boolean {
		// Same reference short-circuits, and the exact class check means an instance of any
		// subclass never compares equal.
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as QuestionsItem

		if (isRequired != other.isRequired) return false
		if (imageUrl != other.imageUrl) return false
		// Two null option lists count as equal, and non-null lists compare their OptionsItem
		// elements in order.
		if (options != other.options) return false
		if (id != other.id) return false
		if (text != other.text) return false
		if (category != other.category) return false
		if (widgetType != other.widgetType) return false
		if (helpText != other.helpText) return false
		// Compared element by element, so two items that differ only in saved progress are
		// unequal.
		if (questionProgresses != other.questionProgresses) return false

		return true
	}

	/**
	 * Uses the same nine fields as equals with the usual multiply-by-31 scheme, so equal items
	 * always hash equally; for example, isRequired false seeds the result with Boolean's false
	 * hash, 1237.
	 */
	override fun hashCode(): Int {
		var result = isRequired.hashCode()
		result = 31 * result + imageUrl.hashCode()
		// A null option list contributes 0.
		result = 31 * result + (options?.hashCode() ?: 0)
		result = 31 * result + id
		result = 31 * result + text.hashCode()
		result = 31 * result + category.hashCode()
		result = 31 * result + widgetType.hashCode()
		result = 31 * result + helpText.hashCode()
		result = 31 * result + questionProgresses.hashCode()
		return result
	}
}
