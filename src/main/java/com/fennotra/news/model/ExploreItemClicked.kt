/*
 * Carries the resource id of an explore item that was clicked.
 */
package com.fennotra.news.model

class ExploreItemClicked(val resId: String)
