/*
 * Serializable keyed record holding two nullable Corner values, ul and lr.
 */
package com.fennotra.news.model

import java.io.Serializable

class HotSpot : Serializable {
    var key: String? = null
    var ul: Corner? = null
    var lr: Corner? = null
}
