/*
 * Binds one question to a title, help text, a searchable spinner and an error frame. The title
 * gets a red trailing asterisk when the question is required, and the frame turns red while the
 * question is marked wrong. On each bind, a new DDSelectAdapter built from the question, its
 * options and the frame backs the spinner. A saved answer is then shown by selecting its option's
 * position.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fennotra.news.R
import com.fennotra.news.model.QuestionsItem

import gr.escsoft.michaelprimez.searchablespinner.SearchableSpinner

class SearchableDropdown(val context: Context, itemView: View) : NeedsAnalysisDynamicAdapter.Holder(itemView) {

    lateinit var adapter: DDSelectAdapter
    val text: TextView = itemView.findViewById(R.id.text)
    val helpText: TextView = itemView.findViewById(R.id.help_text)
    val spinner: SearchableSpinner = itemView.findViewById(R.id.spinner)
    val requirement: TextView = itemView.findViewById(R.id.requirement)

    val errorContainer: FrameLayout = itemView.findViewById(R.id.error_container)


    override fun bind(question: QuestionsItem) {
        var spannable = SpannableString(question.text)
        if (question.isRequired) {
            spannable =
                    SpannableString("${question.text} *")
            // The span covers only the last character, the added asterisk; for "Age *" the length
            // is 5, so indices 4 to 5 are colored.
            spannable.setSpan(
                    ForegroundColorSpan(
                            Color.RED
                    ), spannable.length - 1, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        text.text = spannable
        requirement.visibility = if (question.isRequired) View.VISIBLE else View.GONE
        errorContainer.setBackgroundColor(
                if (question.isWrong ?: false) {
                    Color.RED
                } else ContextCompat.getColor(context, android.R.color.darker_gray)
        )
        helpText.text = question.helpText

        adapter = DDSelectAdapter(context, errorContainer, question, question.options!!)
        spinner.setAdapter(adapter)

        if (question.questionProgresses.isNotEmpty()) {
            // indexOfFirst yields -1 when no option has the stored id.
            spinner.setSelectedItem(question.options!!.indexOfFirst { it.id == question.questionProgresses.first().optionId })
        }
    }

}
