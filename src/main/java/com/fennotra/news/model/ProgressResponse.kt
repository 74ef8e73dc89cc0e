/*
 * Gson model of daily progress: days maps each key of _recent_activity_per_day to a
 * RecentActivities, which holds one set of counters per skill plus a total.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.util.HashMap

class ProgressResponse {
	/**
	 * Answer and activity counts for one category, for example 8 correct answers out of 10 total.
	 */
	class RecentActivityType {
		@SerializedName("total_answers")
		var totalAnswers = 0
		@SerializedName("last_modified")
		var lastModified: String? = null
		@SerializedName("activities_completed")
		var activitiesCompleted = 0
		@SerializedName("correct_answers")
		var correctAnswers = 0
	}

	/**
	 * Fields without SerializedName match JSON keys by their own names; any category absent from
	 * the JSON stays null.
	 */
	class RecentActivities {
		var grammar: RecentActivityType? = null
		var speaking: RecentActivityType? = null
		var reading: RecentActivityType? = null
		var writing: RecentActivityType? = null
		var vocabulary: RecentActivityType? = null
		var listening: RecentActivityType? = null
		var total: RecentActivityType? = null
		/** This may be null.  */
		var types: HashMap<String, RecentActivityType>? = null
	}

	@SerializedName("_recent_activity_per_day")
	var days: HashMap<String, RecentActivities>? = null
}
