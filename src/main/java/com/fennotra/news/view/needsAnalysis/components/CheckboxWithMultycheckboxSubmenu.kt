/*
 * Binds a question to a row whose main checkbox reveals one checkbox per option, and stores each
 * chosen option as an entry in the question's progress list. bind fills the views, adds the option
 * boxes and then sets the main box from whether any progress exists. Toggling the main box first
 * posts a will-change event, then shows or hides the option list and posts size and user-change
 * events. Option clicks add or remove progress entries and keep the first option box in step with
 * the others.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children

import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.model.NeedsAnalysisEvent
import com.fennotra.news.model.OptionsItem
import com.fennotra.news.model.QuestionProgresses
import com.fennotra.news.model.QuestionsItem

import org.jetbrains.anko.sdk27.coroutines.onClick

class CheckboxWithMultycheckboxSubmenu(itemView: View) : NeedsAnalysisDynamicAdapter.Holder(itemView) {

    private val image : ImageView = itemView.findViewById(R.id.image)
    val checker : CheckBox = itemView.findViewById(R.id.checker)
    val text : TextView  = itemView.findViewById(R.id.text)
    val helpText : TextView  = itemView.findViewById(R.id.help_text)
    val subcheckers : LinearLayout  = itemView.findViewById(R.id.subcheckers)
    private val requirement : TextView  = itemView.findViewById(R.id.requirement)


    override fun bind(question: QuestionsItem) {
        ImageInteractor.setImage(question.imageUrl, image)
        text.text = question.text
        helpText.text = question.helpText
        // Clearing first means binding the holder again does not append a second set of option
        // boxes.
        subcheckers.removeAllViews()
        question.options!!.forEach {option ->
            addSubchecker(subcheckers, question, option)
        }
        requirement.visibility = if (question.isRequired) View.VISIBLE else View.GONE
        image.onClick { checker.isChecked = !checker.isChecked }
        // The listener is attached before the state is set below, so a restored state also runs
        // onCheckChanged; when progress is empty and the box is already unchecked, nothing fires.
        checker.setOnCheckedChangeListener { buttonView, isChecked ->
            RxBus.post(NeedsAnalysisEvent.ContentSizeWillChange())
            // onCheckChanged runs 10 ms later on the view's queue, after ContentSizeWillChange has
            // been posted.
            checker.postDelayed({ onCheckChanged(isChecked, question) },10) }

        checker.isChecked = question.questionProgresses.isNotEmpty()
    }

    internal fun onCheckChanged(isChecked: Boolean, question: QuestionsItem) {
        if (isChecked) {
            helpText.visibility = View.VISIBLE
            subcheckers.visibility = View.VISIBLE
            if(helpText.text!!.isBlank()) {
                text.gravity = Gravity.BOTTOM
            }
        }
        else  {
            // Setting isChecked in code does not trigger onClick, so onCheckerClicked does not run
            // here; the progress list is emptied directly instead.
            subcheckers.children.forEach { (it as CheckBox).isChecked = false }
            question.questionProgresses.clear()
            helpText.visibility = View.GONE
            subcheckers.visibility = View.GONE
            text.gravity = Gravity.CENTER_VERTICAL
        }
        RxBus.post(NeedsAnalysisEvent.ContentSizeChanged())
        RxBus.post(NeedsAnalysisEvent.UserChangeSth())
    }

    private fun addSubchecker(parent: LinearLayout, question: QuestionsItem, option: OptionsItem) {
        val inflater = parent.context.getSystemService("layout_inflater") as LayoutInflater
        val view = inflater.inflate(R.layout.checker_view, parent, false) as CheckBox
        val check = view.findViewById<CheckBox>(R.id.subchecker).apply {
            text = option.text
            onClick { onCheckerClicked(parent, this,question, option) }
            // Options that already have a progress entry start out checked.
            if (question.questionProgresses.firstOrNull { it.optionId== option.id } != null ) isChecked = true
        }
        parent.addView(view)


    }

    private fun onCheckerClicked(parent: LinearLayout, check: CheckBox, question: QuestionsItem, option: OptionsItem) {
        // onClick runs after the box has toggled, so isChecked is already the new state.
        if (!check.isChecked) question.questionProgresses.let {
            val index = it.indexOfFirst { it.optionId == option.id }
            if(index >= 0) it.removeAt(index)
        }
        else question.questionProgresses.add(QuestionProgresses(question.id, option.id))
        // The first option toggles all the others; the others keep it in sync
        if (option == question.options!![0]) {
            // Only the first option's own entry is added or removed; the other boxes change
            // visually without touching progress.
            parent.children.forEach { (it as CheckBox).isChecked = check.isChecked }
        } else {
            if (check.isChecked) {
                // With 4 boxes, checking a third option while one other is already checked gives 3
                // checked, which is at least 4 - 1, so the first box turns on.
                if (parent.children.count { (it as CheckBox).isChecked } >= parent.children.count() - 1)
                    (parent.children.elementAt(0) as CheckBox).isChecked = true
            } else {
                // With 4 boxes all checked, unchecking one leaves 1 unchecked, which is below 3,
                // so the first box is cleared.
                if (parent.children.count { !(it as CheckBox).isChecked } < parent.children.count() - 1) {
                    (parent.children.elementAt(0) as CheckBox).isChecked = false
                    // "All" gives way to the options that are still checked.
                    if (question.questionProgresses.removeAll { it.optionId == question.options!![0].id })
                        // Child index i matches option index because bind adds the boxes in option
                        // order.
                        question.options!!.forEachIndexed { i, o ->
                            if (i > 0 && (parent.getChildAt(i) as CheckBox).isChecked && question.questionProgresses.none { it.optionId == o.id })
                                question.questionProgresses.add(QuestionProgresses(question.id, o.id))
                        }
                }
            }
        }
        RxBus.post(NeedsAnalysisEvent.UserChangeSth())
    }



}
