/*
 * Pairs an id with a name; enum resolves the name through WidgetType.valueOf, which throws for
 * unknown names.
 */
package com.fennotra.news.model

import java.io.Serializable

data class WidgetTypeString(
    val id:Int=0,
    val name:String) : Serializable{
    val enum:WidgetType get() = WidgetType.valueOf(name)
}
