/*
 * Strength levels declared WEAK to EXCELLENT, each carrying a lowercase name n.
 */
package com.fennotra.news.model

enum class Strength(val n: String) {
    WEAK("weak"),
    GOOD("good"),
    STRONG("strong"),
    EXCELLENT("excellent")
}
