/*
 * Wraps a nullable list of lessons read from the explore key.
 */
package com.fennotra.news.model

class ExploreCategoryResponse {
    var explore: List<Lesson>? = null
}
