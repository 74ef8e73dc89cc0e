/*
 * Level name and description, both empty strings by default.
 */
package com.fennotra.news.model

class Level {
    val name = ""
    val description = ""
}
