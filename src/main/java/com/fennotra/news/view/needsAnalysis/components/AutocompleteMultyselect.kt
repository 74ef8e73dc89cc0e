/*
 * Binds one multi-select question to a reused list row: it shows the question's text, image, help
 * text and required marker, puts the options into a searchable spinner, and rebuilds one chip per
 * stored answer. Picking a spinner option appends a QuestionProgresses and adds a chip, and
 * tapping a chip removes both. The question's questionProgresses list is the state both paths
 * change, and RxBus events report size and user changes.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.model.NeedsAnalysisEvent
import com.fennotra.news.model.OptionsItem
import com.fennotra.news.model.QuestionProgresses
import com.fennotra.news.model.QuestionsItem
import gr.escsoft.michaelprimez.searchablespinner.SearchableSpinner
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.textColorResource

class AutocompleteMultyselect(val context: Context,itemView: View) : NeedsAnalysisDynamicAdapter.Holder(itemView) {
    val text: TextView = itemView.findViewById(R.id.text)
    val image: ImageView = itemView.findViewById(R.id.image)
    val helpText: TextView = itemView.findViewById(R.id.help_text)
    val spinner: SearchableSpinner = itemView.findViewById(R.id.spinner)
    val requirement: TextView = itemView.findViewById(R.id.requirement)
    val chipContainer: ChipGroup = itemView.findViewById(R.id.chip_group)
    /**
     * Replaced on every bind, so its selection callback always refers to the question currently
     * shown.
     */
    lateinit var adapter: SelectAdapter

    override fun bind(question: QuestionsItem) {
        ImageInteractor.setImage(question.imageUrl, image)
        text.text = question.text
        helpText.text = question.helpText
        requirement.visibility = if (question.isRequired) View.VISIBLE else View.GONE
        // Options must be non-null here; the non-null assertion throws otherwise.
        val options = question.options!!
        adapter = SelectAdapter(context, options) {
            onSelected(question, it)
        }
        spinner.adapter = adapter

        // A recycled row may still show chips from its previous question, so they are cleared
        // before rebuilding.
        chipContainer.removeAllViews()
        for (i in 0 until question.questionProgresses.size) {
            val progress = question.questionProgresses[i]
            // Every stored progress must match an option id, because first throws when nothing
            // matches.
            val option  = options.first { it.id == progress.optionId }
            add(chipContainer, question, option)
        }
    }

    private fun onSelected(question: QuestionsItem, option: OptionsItem) {
        // The progress is recorded before add runs, and add then skips the chip if one for this
        // option already exists.
        question.questionProgresses.add(QuestionProgresses(question.id,option.id))
        add(chipContainer, question, option)
        RxBus.post(NeedsAnalysisEvent.UserChangeSth())
    }

    private fun add(group: ChipGroup, question: QuestionsItem, option: OptionsItem) {
        RxBus.post(NeedsAnalysisEvent.ContentSizeChanged())
        // The chip tag holds the option id, so a second chip for the same option is never added.
        val exists = group.children.firstOrNull { it.tag == option.id }
        if (exists != null) return
        val chip = Chip(group.context)
        chip.text = option.text + " | x"
        chip.tag = option.id
        chip.isClickable = true
        chip.isCheckable = false
        chip.textColorResource = R.color.secondary
        chip.chipBackgroundColor = ColorStateList.valueOf(Color.WHITE)
        chip.onClick {
            onChipClicked(group, chip, question, option)
        }
        group.addView(chip)
    }

    private fun onChipClicked(group: ChipGroup, chip: Chip, question: QuestionsItem, option: OptionsItem) {
        group.removeView(chip)
        val progresses = question.questionProgresses
        // Only the first progress for this option is removed.
        val index = progresses.indexOfFirst {
            it.optionId == option.id
        }
        progresses.removeAt(index)
        RxBus.post(NeedsAnalysisEvent.ContentSizeChanged())
        RxBus.post(NeedsAnalysisEvent.UserChangeSth())
    }

}
