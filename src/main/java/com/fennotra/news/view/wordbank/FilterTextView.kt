/*
 * A TextView that switches between a selected and an unselected look on every click, keeping the
 * state in isSelectedItem. Each constructor sets the icon padding, tints the cross icon and
 * installs a listener that flips the flag and passes it to setSelected, which restyles the view
 * and writes the flag back. Selected means bold text in the primary color with either a cross on
 * the right or a filled star on the left. Unselected means normal black text with no icon or an
 * outlined star, and withCross decides which icon style is used.
 */
package com.fennotra.news.view.wordbank

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fennotra.news.R

class FilterTextView : TextView {

    // Setting it only updates the flag; the look is unchanged until setSelected or unselect is called.
    var isSelectedItem = false
    /**
     * Read only when setSelected or unselect runs, so changing it alone does not redraw the icon.
     */
    var withCross = true

    /**
     * Loaded once per view from the view's context, which already exists because the super
     * constructor has run.
     */
    private val drawableStarO = ContextCompat.getDrawable(context, R.drawable.wordbank_star_o)
    private val drawableStar = ContextCompat.getDrawable(context, R.drawable.wordbank_star)
    private val drawableCross = ContextCompat.getDrawable(context, R.drawable.ic_cross_small)

    constructor(context: Context) : super(context) {
        compoundDrawablePadding = 24
        // Tinted once here, before any restyle can show the cross.
        drawableCross!!.setTint(Color.BLACK)
        // Each click flips the flag and hands the new value to setSelected, which applies the
        // matching look.
        setOnClickListener {
            isSelectedItem = !isSelectedItem
            isSelected = isSelectedItem
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        compoundDrawablePadding = 24
        drawableCross!!.setTint(Color.BLACK)
        setOnClickListener {
            isSelectedItem = !isSelectedItem
            isSelected = isSelectedItem
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        compoundDrawablePadding = 24
        drawableCross!!.setTint(Color.BLACK)
        setOnClickListener {
            isSelectedItem = !isSelectedItem
            isSelected = isSelectedItem
        }
    }

    /**
     * Resets the flag and the unselected look directly without calling setSelected, so the View's
     * own selected state stays as it was.
     */
    fun unselect() {
        isSelectedItem = false
        setTypeface(null, Typeface.NORMAL)
        setTextColor(Color.BLACK)
        if (withCross)
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        else
            setCompoundDrawablesWithIntrinsicBounds(drawableStarO, null, null, null)
    }

    override fun setSelected(selected: Boolean) {
        if (selected) {
            setTypeface(null, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.primary))
            if (withCross)
                setCompoundDrawablesWithIntrinsicBounds(null, null, drawableCross, null)
            else
                setCompoundDrawablesWithIntrinsicBounds(drawableStar, null, null, null)
        } else {
            setTypeface(null, Typeface.NORMAL)
            setTextColor(Color.BLACK)
            if (withCross)
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            else
                setCompoundDrawablesWithIntrinsicBounds(drawableStarO, null, null, null)
        }
        // The flag is written last, so calls to setSelected from outside the click listener also
        // keep isSelectedItem in step.
        isSelectedItem = selected
    }
}
