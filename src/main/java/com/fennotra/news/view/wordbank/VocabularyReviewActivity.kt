/*
 * Shows the loader's words one at a time in a VocabularyReviewFragment, and the arrows, or the
 * swipe methods, move the current position. Setting position shows or hides each arrow, replaces
 * the fragment with a slide animation in the matching direction and scrolls back to the top. A
 * move to the right also asks WordsLoader to load more, and a registered success callback shows
 * the right arrow again once a later word exists. The known and not-known counters mirror their
 * values into text views. With no words the activity finishes at once, and onDestroy unregisters
 * the callback and clears the loader's known information.
 */
package com.fennotra.news.view.wordbank

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.fennotra.news.R
import com.fennotra.news.view.activity.ActionBarFragmentActivity

import org.jetbrains.anko.sdk27.coroutines.onClick

class VocabularyReviewActivity : ActionBarFragmentActivity() {

    companion object {
        @JvmStatic
        fun newInstance(context: Context): Intent {
            return Intent(context, VocabularyReviewActivity::class.java)
        }
    }

    /**
     * Assigned in createView, and the setters below use these views, so position and the counters
     * must not be set before setupView.
     */
    lateinit var vArrowLeft: ImageView
    lateinit var vArrowRight: ImageView
    lateinit var vTextNotKnow: TextView
    lateinit var vTextKnow: TextView
    lateinit var vScroll: ScrollView

    // Moving back to an earlier word plays the reverse slide animation
    private var position = 0
        set(value) {
            // True when stepping back, for example 3 to 2, which selects the slide_in_left
            // animation.
            val isLeft = field > value
            field = value
            vArrowLeft.visibility = if (field == 0) View.INVISIBLE else View.VISIBLE
            // With 5 words, position 4 is the last index and hides the right arrow.
            vArrowRight.visibility = if (field == wordsLoader.words.size - 1) View.INVISIBLE else View.VISIBLE
            updateFragment(isLeft)
            vScroll.smoothScrollTo(0, 0)
        }

    /**
     * Refers to the shared WordsLoader object itself, so its word list outlives this activity.
     */
    var wordsLoader = WordsLoader
    var wordsKnown = 0
        set(value) {
            field = value
            vTextKnow.text = value.toString()
        }
    var wordsNotKnown = 0
        set(value) {
            field = value
            vTextNotKnow.text = value.toString()
        }

    /**
     * Only ever shows the right arrow, for example at position 2 once a fourth word has loaded.
     */
    private val onWordLoadingSuccessCallback = {
        if (wordsLoader.words.size > position + 1)
            vArrowRight.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // With a single word there is no next word to move to.
        if (wordsLoader.words.size < 2)
            vArrowRight.visibility = View.INVISIBLE
    }

    override fun onDestroy() {
        wordsLoader.removeWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
        wordsLoader.clearKnownInformation()
        super.onDestroy()
    }

    private fun createView(context: Context): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = layoutInflater.inflate(R.layout.wordbank_activity_vocabulary_review, null, false)
        vScroll = popupView.findViewById(R.id.scroll)
        vTextNotKnow = popupView.findViewById(R.id.words_not_know)
        vTextKnow = popupView.findViewById(R.id.words_know)
        vArrowLeft = popupView.findViewById(R.id.arrow_left)
        vArrowRight = popupView.findViewById(R.id.arrow_right)
        return popupView
    }

    private fun setupView() {
        setContentView(createView(this))
        title = getString(R.string.vocabulary_review)
        // Returning here skips updateFragment, which would otherwise read words[0] from an empty
        // list.
        if (wordsLoader.words.isEmpty()) {
            finish()
            return
        }
        updateFragment()
        vArrowLeft.onClick {
            // Hidden arrows ignore clicks, which keeps position inside the list even when the
            // swipe methods call this listener.
            if (vArrowLeft.visibility == View.INVISIBLE)
                return@onClick
            position -= 1
        }
        vArrowRight.onClick {
            if (vArrowRight.visibility == View.INVISIBLE)
                return@onClick
            position += 1
            // Runs after the new position is set, so the loader receives the index that is now
            // shown.
            wordsLoader.loadWordsIfNeeded(1, position)
        }
        wordsLoader.addWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
    }

    /**
     * Goes through the arrow's listener, so the same visibility guard applies.
     */
    fun swipeCardRight() {
        vArrowRight.callOnClick()
    }

    fun swipeCardLeft() {
        vArrowLeft.callOnClick()
    }

    /**
     * Passes the word at position and its 1-based number, so position 0 is shown as word 1.
     */
    private fun updateFragment(reverse: Boolean = false) {
        supportFragmentManager.beginTransaction()
            .apply {
                if (reverse)
                    setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                else
                    setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            }
            .replace(R.id.container, VocabularyReviewFragment.newInstance(
                wordsLoader.words[position],
                position + 1
            ))
            .commit()
    }
}
