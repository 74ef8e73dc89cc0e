/*
 * A row holder whose bind ignores the question, so its inflated layout shows unchanged.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.view.View
import com.fennotra.news.model.QuestionsItem

class FreeformText(itemView: View) : NeedsAnalysisDynamicAdapter.Holder(itemView) {

    override fun bind(question: QuestionsItem) {}
}
