/*
 * A Serializable point; both coordinates stay 0.0 until they are set.
 */
package com.fennotra.news.model

import java.io.Serializable

/**
 * A corner of a hotspot, as fractions (0..1) of the image's width and height.
 */
class Corner : Serializable {
    var x: Double = 0.0
    var y: Double = 0.0
}
