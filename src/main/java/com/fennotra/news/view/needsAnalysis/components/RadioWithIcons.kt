/*
 * Renders one question as a group of radio buttons with icons and keeps the question's recorded
 * answer in step with the user's taps. bind fills the group from the question's options and
 * restores a saved answer. addRadio builds each button with an icon looked up by name.
 * onRadioClicked restyles the whole group, replaces the answer in questionProgresses and posts a
 * change event on RxBus. The QuestionsItem passed to bind is shared state, because clicks write to
 * its questionProgresses list.
 */
package com.fennotra.news.view.needsAnalysis.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.fennotra.news.R
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.model.NeedsAnalysisEvent
import com.fennotra.news.model.OptionsItem
import com.fennotra.news.model.QuestionProgresses
import com.fennotra.news.model.QuestionsItem

class RadioWithIcons(itemView: View) : NeedsAnalysisDynamicAdapter.Holder(itemView) {

    val question: TextView = itemView.findViewById(R.id.question)
    val container: RadioGroup = itemView.findViewById(R.id.radio_container)
    /**
     * Resource package name, set again on every addRadio call and used to look up option icons by
     * their name.
     */
    private lateinit var pkg: String

    override fun bind(question: QuestionsItem) {
        this.question.text = question.text
        // Cleared first because a recycled holder still has the previous question's buttons.
        container.removeAllViews()
        // the first option is added once more as a hidden radio in front of the visible ones
        addRadio(container, question, question.options!![0])
        container.getChildAt(0).visibility = View.GONE
        for (option in question.options!!) {
            addRadio(container, question, option)
        }

        // Restores a saved answer by checking the first visible button whose tag equals the stored
        // option id. This skips the hidden duplicate of the first option, which shares its tag.
        // Only the checked state is set here, not the colors applied on click.
        if (question.questionProgresses.isNotEmpty()) {
            (container.children.firstOrNull { it.visibility == View.VISIBLE && it.tag == question.questionProgresses[0].optionId } as RadioButton).isChecked = true
        }
    }

    private fun addRadio(container: RadioGroup, question: QuestionsItem, option: OptionsItem) {
        val resources = container.resources
        pkg = resources.getResourcePackageName(R.drawable.ic_book_reader)
        val radioView = (container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.radio_view, container, false) as RadioButton
        // Turns the option's icon name into a drawable name, so "arrow-up" becomes "ic_arrow_up".
        // getIdentifier returns 0 when no such drawable exists, and the icon then falls back to
        // ic_book_reader.
        val lowerBar2Underscore = "ic_${option.icon.replace("-", "_")}"
        val resource1 = resources.getIdentifier(lowerBar2Underscore, "drawable", pkg)
        radioView.setCompoundDrawablesWithIntrinsicBounds(if (resource1 == 0) {
            R.drawable.ic_book_reader
        } else {
            resource1
        }, 0, 0, 0)
        radioView.text = " ${option.text}"
        // Drawable tint lists need API 23, so older devices show the drawable's own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val color = container.context.getColor(R.color.gray_dark)
            radioView.compoundDrawableTintList = ColorStateList.valueOf(color)
        }
        radioView.compoundDrawablePadding = 20
        radioView.setOnClickListener {
            onRadioClicked(container, question, radioView, option)
        }
        radioView.tag = option.id
        container.addView(radioView)
    }

    /**
     * Unchecks and grays every button in the group, the hidden one included. It then highlights
     * the clicked button, makes it the question's only recorded answer and notifies listeners.
     */
    private fun onRadioClicked(radioGroup: RadioGroup, question: QuestionsItem, radio: RadioButton, option: OptionsItem) {
        radioGroup.children.forEach {
            question.questionProgresses.clear()
            val radioView = it as RadioButton
            radioView.isChecked = false
            radioView.setTextColor(ContextCompat.getColor(radioView.context, R.color.gray_medium))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val color = radioGroup.context.getColor(R.color.gray_medium)
                radioView.compoundDrawableTintList = ColorStateList.valueOf(color)
            }
        }
        radio.setTextColor(Color.BLACK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val color = radioGroup.context.getColor(R.color.primary)
            radio.compoundDrawableTintList = ColorStateList.valueOf(color)
        }
        radio.isChecked = true
        question.questionProgresses.add(QuestionProgresses(question.id, optionId = option.id))
        RxBus.post(NeedsAnalysisEvent.UserChangeSth())
    }
}
