/*
 * Wraps the questionnaire, which defaults to a new Onboarding instance.
 */
package com.fennotra.news.model

class Fue {
    var questionnaire: Onboarding = Onboarding()
}
