/*
 * Holds one progress status, null unless filled from parsed JSON.
 */
package com.fennotra.news.model

import java.io.Serializable

class CurriculumProgress : Serializable {
    val status: String? = null
}
