/*
 * Gson model of account settings and profile fields, each read from the JSON key in its
 * SerializedName. Initial values stand when a key is absent, so lists and the lang map start empty
 * and both level fields start at 1. The only behaviour is undoing the temporary tutoring credit
 * amount.
 */
package com.fennotra.news.model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.HashMap

class Preferences {

	@SerializedName("premium_expiration")
	var premiumExpiration: String? = null

	@SerializedName("premium_trial_expiration")
	var premiumTrialExpiration: String? = null

	/**
	 * Private, so only revertTempCredits uses it, taking it back out of the available credits.
	 */
	@SerializedName("tempCredits")
	private var tempCredits: Int = 0

	@SerializedName("available_tutoring_credits")
	var availableTutoringCredits = 0

	@SerializedName("proprietary_proficiency")
	var proprietaryProficiency: Boolean = false

	@SerializedName("must_take_vpa")
	val mustTakeVpa: Int = 0

	@SerializedName("has_vpa_enabled")
	val hasVpaEnabled: Boolean = false

	@SerializedName("user_id")
	var userId : Int = 0

	@SerializedName("email")
	var email : String = ""

	@SerializedName("timezone")
	var timezone: String? = null

	@SerializedName("first_name")
	var firstName : String = ""

	@SerializedName("proficiency_level")
	var proficiencyLevel : Int? = 1

	@SerializedName("assessment_level")
	var assessmentLevel : Int = 1

	@SerializedName("bluejeans_user")
	var bluejeansUser : Boolean = true

	@SerializedName("trial_expiration")
	var trialExpiration : String? = null

	@SerializedName("lang")
	var lang : Map<String, String> = HashMap()

	@SerializedName("disabled_features")
	var disabledFeatures : List<String> = ArrayList()

	@SerializedName("google_id")
	var googleId : String? = null

	@SerializedName("groups")
	var groups : List<Group> = ArrayList()

	/**
	 * With 5 available and 2 temporary credits, this leaves 3 available and temp at 0, so a second
	 * call changes nothing.
	 */
	fun revertTempCredits() {
			availableTutoringCredits -= tempCredits
			tempCredits = 0
	}
}
