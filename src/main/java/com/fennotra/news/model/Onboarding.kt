/*
 * Mutable onboarding holder with a version number and lists of goals and interests, starting at 0
 * and empty.
 */
package com.fennotra.news.model

class Onboarding() {

    var version: Int = 0

    var goals = arrayListOf<FueGoalElement>()

    var interests = arrayListOf<FueInterestElement>()
}
