/*
 * Holds one ImageUrl under png, an empty instance by default.
 */
package com.fennotra.news.model

import java.io.Serializable

class ImageUrlSet : Serializable {
    var png: ImageUrl = ImageUrl()
}
