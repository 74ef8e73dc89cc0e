package com.fennotra.news.model

import com.google.gson.annotations.SerializedName

/**
 * Maps the "results" JSON array to goals, which is null when absent.
 */
class Goals
/**
 * Sets goals object
 *
 * @param goals list of [Goal]
 */(@field:SerializedName("results") var goals: List<Goal>? = null)
