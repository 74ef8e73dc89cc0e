/*
 * Holds a nullable video URL that outside code can read but not assign.
 */
package com.fennotra.news.model

import java.io.Serializable

class VideoURL : Serializable {
    var url: String? = null
        private set
}
