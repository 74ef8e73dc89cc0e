/*
 * Gson-mapped pair of a question id with a chosen option id, which may be null.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class QuestionProgresses(

		@field:SerializedName("question_id")
	val questionId: Int = 0,

		@field:SerializedName("option_id")
	val optionId: Int? = null
) : Serializable
