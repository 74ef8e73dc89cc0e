/*
 * Pairs a group title with its mutable Curriculum list as an ExpandableGroup.
 */
package com.fennotra.news.view.adapter

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.fennotra.news.model.Curriculum

class CurriculaTitle(title: String, items: MutableList<Curriculum>) : ExpandableGroup<Curriculum>(title, items)
