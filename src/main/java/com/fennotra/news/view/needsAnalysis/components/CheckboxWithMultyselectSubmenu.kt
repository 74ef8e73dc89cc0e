/*
 * Shows one question as a checkbox row that reveals a group of chips, one per option, and keeps
 * question.questionProgresses matching the checked chips. bind fills the views and builds the
 * chips, then sets the checkbox. Through onCheckerChanged, the checkbox shows or hides the help
 * text and chips. Chip clicks go to onChipClicked, which treats the first option as "All" and
 * keeps it in step with the other chips. Both handlers post NeedsAnalysisEvent messages on RxBus.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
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
import org.jetbrains.anko.sdk27.coroutines.onClick

class CheckboxWithMultyselectSubmenu(itemView: View) : NeedsAnalysisDynamicAdapter.Holder(itemView) {
    val image = itemView.findViewById<ImageView>(R.id.image)!!
    val checker = itemView.findViewById<CheckBox>(R.id.checker)!!
    val text = itemView.findViewById<TextView>(R.id.text)!!
    val helpText = itemView.findViewById<TextView>(R.id.help_text)!!
    val chips = itemView.findViewById<ChipGroup>(R.id.chips)!!
    private val requirement = itemView.findViewById<TextView>(R.id.requirement)!!

    @SuppressLint("CheckResult", "InflateParams")
    override fun bind(question: QuestionsItem) {
        ImageInteractor.setImage(question.imageUrl, image)
        text.text = question.text
        helpText.text = question.helpText

        chips.removeAllViews()
        // Recycled rows drop their old chips first. Chips are added in option order, which
        // onChipClicked relies on when it pairs getChildAt(i) with options[i].
        for (option in question.options!!) addChip(chips, question, option)

        requirement.visibility = if (question.isRequired) View.VISIBLE else View.GONE
        image.onClick { checker.isChecked = !checker.isChecked }
        // The listener is attached before the initial state is set below, and CheckBox calls it
        // only when the checked state actually changes.
        checker.setOnCheckedChangeListener { _, isChecked -> onCheckerChanged(isChecked, question) }

        //Init from user data
        if (question.questionProgresses.isNotEmpty())
            checker.isChecked = true //onCheckerChanged wortet auch
        else
            checker.isChecked = false
    }

    private fun onCheckerChanged(isChecked: Boolean, question: QuestionsItem) {
        if (isChecked) {
            helpText.visibility = View.VISIBLE
            chips.visibility = View.VISIBLE
        }
        else {
            // Setting isChecked in code does not fire the chips' click handlers, so the progress
            // entries are cleared directly below instead.
            for (chip in chips.children)
                (chip as Chip).isChecked = false
            helpText.visibility = View.GONE
            chips.visibility = View.GONE
            question.questionProgresses.clear()
        }
        RxBus.post(NeedsAnalysisEvent.ContentSizeChanged())
        RxBus.post(NeedsAnalysisEvent.UserChangeSth())
    }

    @SuppressLint("InflateParams")
    private fun addChip(chipGroup: ChipGroup, question: QuestionsItem, option: OptionsItem) {
        val inflater = chipGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val chipView = inflater.inflate(R.layout.chip_view, chipGroup, false)
        val chip = chipView.findViewById<Chip>(R.id.chip)!!
        chip.chipCornerRadius = 9f
        chip.text = option.text
        chip.onClick { onChipClicked(chipGroup, chip, question, option) }
        // Chips whose option already has a progress entry start checked, which restores saved
        // answers.
        if (question.questionProgresses.any { it.optionId == option.id })
            chip.isChecked = true
        chipGroup.addView(chipView)
    }

    private fun onChipClicked(
        chipGroup: ChipGroup,
        chip: Chip,
        question: QuestionsItem,
        option: OptionsItem
    ) {
        // The chip has already toggled when this handler runs, so isChecked holds the new state.
        if (!chip.isChecked) {
            val index = question.questionProgresses.indexOfFirst { it.optionId == option.id }
            if (index != -1)
                question.questionProgresses.removeAt(index)
        } else
            question.questionProgresses.add(QuestionProgresses(question.id, option.id))

        // The first option acts as "All": its state is copied to every chip, but only its own
        // progress entry is added or removed.
        if (option == question.options!![0]) //special case All
            for (child in chipGroup.children)
                (child as Chip).isChecked = chip.isChecked

        //(un)check All
        if (chip.isChecked) {
            // With n chips, n-1 checked ones check "All". For example, of 5 chips, having all four
            // options checked gives 4 >= 4.
            val checkedChips = chipGroup.children.count { (it as Chip).isChecked }
            if (checkedChips >= chipGroup.children.count() - 1)
                (chipGroup.children.elementAt(0) as Chip).isChecked = true
        }
        else {
            val unCheckedChips = chipGroup.children.count { !(it as Chip).isChecked }
            // Unchecking one of 5 chips while the rest are checked leaves 1 unchecked, which is
            // below 4, so "All" is cleared. Unchecking "All" itself leaves 5 unchecked and skips
            // this branch.
            if (unCheckedChips < chipGroup.children.count() - 1) {
                (chipGroup.children.elementAt(0) as Chip).isChecked = false
                // "All" gives way to the chips that are still checked.
                if (question.questionProgresses.removeAll { it.optionId == question.options!![0].id })
                    // If an "All" entry was removed, each still-checked chip after the first gets
                    // its own entry unless one already exists.
                    question.options!!.forEachIndexed { i, o ->
                        if (i > 0 && (chipGroup.getChildAt(i) as Chip).isChecked && question.questionProgresses.none { it.optionId == o.id })
                            question.questionProgresses.add(QuestionProgresses(question.id, o.id))
                    }
            }
        }

        RxBus.post(NeedsAnalysisEvent.UserChangeSth())
    }

}
