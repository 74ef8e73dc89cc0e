/*
 * Five constants declared alphabetically, so ordinal order matches name order.
 */
package com.fennotra.news.model

/**
 * Word categories of the word bank filter; the names are sent lower-cased.
 */
enum class Category {
    ADJECTIVE, ADVERB, NOUN, OTHER, VERB
}
