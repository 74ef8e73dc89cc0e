/*
 * Shows the user's word bank: a paged, pull-to-refresh list with a total count, buttons for review
 * and practice, and a slide-up filter panel. onCreate inflates and binds every view, wires the
 * click handlers, attaches the list to a WordBankAdapter, registers success and failure callbacks
 * on the shared WordsLoader and starts the first load. Results come back only through those
 * callbacks, which update the spinner, the count and which views are visible. The filter panel
 * copies the loader's filter state into its chips when opened, and Apply writes the chips back and
 * reloads. The filter icon is tinted to show whether any filter is active.
 */
package com.fennotra.news.view.wordbank

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.fennotra.news.R
import com.fennotra.news.model.Category
import com.fennotra.news.model.Strength
import com.fennotra.news.view.activity.ActionBarFragmentActivity

import org.jetbrains.anko.sdk27.coroutines.onClick

class WordBankActivity : ActionBarFragmentActivity() {

    companion object {
        /**
         * Only builds the explicit Intent; the caller still has to start it.
         */
        @JvmStatic fun newInstance(context: Context) = Intent(context, WordBankActivity::class.java)
    }

    /**
     * Refers to the single WordsLoader instance, so the word list, the filters and the callbacks
     * live outside this activity and are shared with the adapter.
     */
    var wordsLoader = WordsLoader

    /**
     * Created in setupRecycler; onDestroy calls removeCallback on it, so setupRecycler must have
     * run before the activity is destroyed.
     */
    private lateinit var adapter: WordBankAdapter

    lateinit var vTotalWords: TextView
    lateinit var vFilter: ImageButton
    lateinit var vVocabularyReview: View
    lateinit var vPractice: View
    lateinit var vRefresher: SwipeRefreshLayout
    lateinit var vList: RecyclerView
    lateinit var vEmptyView: View
    //FILTERS
    lateinit var vFiltersContainer: View
    /**
     * Backdrop behind the filter panel, faded to 0.5 alpha while the panel is shown and to 0 when
     * it is hidden.
     */
    lateinit var vBackground: View
    lateinit var vBackButton: ImageButton
    lateinit var vClearAll: TextView
    lateinit var vApply: Button
    lateinit var vStarred: FilterTextView
    lateinit var vWeak: FilterTextView
    lateinit var vGood: FilterTextView
    lateinit var vStrong: FilterTextView
    lateinit var vExcellent: FilterTextView
    lateinit var vAdjectives: FilterTextView
    lateinit var vAdverbs: FilterTextView
    lateinit var vNouns: FilterTextView
    lateinit var vPhrases: FilterTextView
    lateinit var vVerbs: FilterTextView

    /**
     * setupView must come first: load touches vRefresher, which is only bound once createView has
     * run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        load()
    }

    /**
     * Binds every lateinit view field, so nothing may read those fields before this returns.
     */
    fun createView(context: Context): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent and not attached; setContentView attaches it afterwards.
        val view = inflater.inflate(R.layout.wordbank_activity, null, false)
        vTotalWords = view.findViewById(R.id.total_words)
        vFilter = view.findViewById(R.id.wordbank_filter)
        vVocabularyReview = view.findViewById(R.id.vocabulary_review)
        vPractice = view.findViewById(R.id.pronunciation_practice)
        vRefresher = view.findViewById(R.id.refresher)
        vList = view.findViewById(R.id.words_recycler)
        //FILTERS
        vFiltersContainer = view.findViewById(R.id.filters)
        vBackground = view.findViewById(R.id.background)
        vBackButton = view.findViewById(R.id.back_button)
        vClearAll = view.findViewById(R.id.clear_all)
        vApply = view.findViewById(R.id.apply)
        vStarred = view.findViewById(R.id.starred)
        vWeak = view.findViewById(R.id.weak)
        vGood = view.findViewById(R.id.good)
        vStrong = view.findViewById(R.id.strong)
        vExcellent = view.findViewById(R.id.excellent)
        vAdjectives = view.findViewById(R.id.adjectives)
        vAdverbs = view.findViewById(R.id.adverbs)
        vNouns = view.findViewById(R.id.nouns)
        vPhrases = view.findViewById(R.id.phrases)
        vVerbs = view.findViewById(R.id.verbs)
        vEmptyView = view.findViewById(R.id.empty)
        return view
    }

    private fun setupView() {
        setContentView(createView(this))
        title = getString(R.string.sidenav_wordbank)
        vFilter.onClick { showFilters() }
        vPractice.onClick { onPracticeClick() }
        vVocabularyReview.onClick { onVocabularyReviewClick() }
        vRefresher.setOnRefreshListener { onRefresh() }
        vClearAll.onClick { onClearAllClick() }
        vBackButton.onClick { hideFilters() }
        vApply.onClick { onApplyClick() }
        // The Starred chip is the only one shown without a cross.
        vStarred.withCross = false
        setupRecycler()
        // Runs the hide animation so the panel and backdrop start out in their hidden state.
        hideFilters()
        // Paired with the removals in onDestroy, so the shared loader does not keep calling into a
        // destroyed activity.
        wordsLoader.addWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
        wordsLoader.addWordLoadingFailureCallback(onWordLoadingFailureCallback)
        // Context.getColor(int) needs API 23, hence the check; on older devices the filter icon
        // keeps its default tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Black when nothing is filtered, primary once any filter is set; for example, Starred
            // alone gives filterStarred true, so the icon turns primary.
            vFilter.imageTintList = if (!wordsLoader.filterStarred && wordsLoader.filterStrength.size <= 0 && wordsLoader.filterCategory.size <= 0)
                ColorStateList.valueOf(Color.BLACK) else
                ColorStateList.valueOf(getColor(R.color.primary))
        }
    }

    override fun onDestroy() {
        wordsLoader.removeWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
        wordsLoader.removeWordLoadingFailureCallback(onWordLoadingFailureCallback)
        adapter.removeCallback()
        super.onDestroy()
    }

    private fun onPracticeClick() {
    }

    /**
     * Only clears the chips; the loader's filters stay as they are until Apply is pressed.
     */
    private fun onClearAllClick() {
        vStarred.unselect()
        vWeak.unselect()
        vGood.unselect()
        vStrong.unselect()
        vExcellent.unselect()
        vAdjectives.unselect()
        vAdverbs.unselect()
        vNouns.unselect()
        vPhrases.unselect()
        vVerbs.unselect()
    }

    private fun onApplyClick() {
        // Posted, so the spinner is switched on after the view work already queued on the main
        // thread.
        vRefresher.post { vRefresher.isRefreshing = true }
        // Each chip writes its value both ways, so a chip deselected here removes its value from
        // the loader's filters.
        wordsLoader.filterStarred = vStarred.isSelectedItem
        if (vWeak.isSelectedItem) wordsLoader.filterStrength.add(Strength.WEAK) else wordsLoader.filterStrength.remove(Strength.WEAK)
        if (vGood.isSelectedItem) wordsLoader.filterStrength.add(Strength.GOOD) else wordsLoader.filterStrength.remove(Strength.GOOD)
        if (vStrong.isSelectedItem) wordsLoader.filterStrength.add(Strength.STRONG) else wordsLoader.filterStrength.remove(Strength.STRONG)
        if (vExcellent.isSelectedItem) wordsLoader.filterStrength.add(Strength.EXCELLENT) else wordsLoader.filterStrength.remove(Strength.EXCELLENT)
        if (vAdjectives.isSelectedItem) wordsLoader.filterCategory.add(Category.ADJECTIVE) else wordsLoader.filterCategory.remove(Category.ADJECTIVE)
        if (vAdverbs.isSelectedItem) wordsLoader.filterCategory.add(Category.ADVERB) else wordsLoader.filterCategory.remove(Category.ADVERB)
        if (vNouns.isSelectedItem) wordsLoader.filterCategory.add(Category.NOUN) else wordsLoader.filterCategory.remove(Category.NOUN)
        // The Phrases chip maps to Category.OTHER.
        if (vPhrases.isSelectedItem) wordsLoader.filterCategory.add(Category.OTHER) else wordsLoader.filterCategory.remove(Category.OTHER)
        if (vVerbs.isSelectedItem) wordsLoader.filterCategory.add(Category.VERB) else wordsLoader.filterCategory.remove(Category.VERB)
        // Runs only after every filter is written, so the reload uses the new selection.
        wordsLoader.refresh()
        hideFilters()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Same tint rule as in setupView; for example, only Verbs selected gives
            // filterCategory size 1, so the icon turns primary.
            vFilter.imageTintList = if (!wordsLoader.filterStarred && wordsLoader.filterStrength.size <= 0 && wordsLoader.filterCategory.size <= 0)
                ColorStateList.valueOf(Color.BLACK) else
                ColorStateList.valueOf(getColor(R.color.primary))
        }
    }

    private fun setupRecycler() {
        val layoutManager = LinearLayoutManager(this)
        vList.layoutManager = layoutManager
        // Shares the same loader, so the adapter reads the same words the callbacks report on.
        adapter = WordBankAdapter(coroutineContext, wordsLoader)
        vList.adapter = adapter
        setupScrollListener(layoutManager)
    }

    /**
     * On each scroll, passes the number of visible rows and the first visible position to the
     * loader, which decides whether to fetch more; for example, 10 rows visible from position 40
     * passes (10, 40).
     */
    private fun setupScrollListener(layoutManager: LinearLayoutManager) {
        vList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = layoutManager.childCount
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                wordsLoader.loadWordsIfNeeded(visibleItemCount, firstVisibleItem)
            }
        })
    }

    /**
     * Shows the spinner before the first load; the callbacks registered in setupView clear it.
     */
    private fun load() {
        vRefresher.isRefreshing = true
        wordsLoader.firstLoading()
    }

    private fun onVocabularyReviewClick() {
        startActivity(VocabularyReviewActivity.newInstance(this))
    }

    /**
     * Reloads using whatever filters were last applied; the loader callbacks stop the spinner.
     */
    private fun onRefresh() {
        wordsLoader.refresh()
    }

    /**
     * total is nullable and is passed straight into the format string as its argument.
     */
    private fun buildTotalWordsString(total: Int?) = getString(R.string.total_words, total)

    //region Filters
    private fun showFilters() {
        // Cancels any running hide animation first, so the two animations do not pull the panel in
        // opposite directions.
        vFiltersContainer.animate().cancel()
        vFiltersContainer.animate()
                .translationY(0f)
                .setInterpolator(OvershootInterpolator(0.5f))
                .setDuration(400)
                .start()
        vBackground.animate().cancel()
        vBackground.animate()
                .alpha(0.5f)
                .setDuration(400)
                .start()
        // Made visible here; hideFilters only moves and fades the views and leaves this visibility
        // as it is.
        vFiltersContainer.visibility = View.VISIBLE
        // Chips are reloaded from the loader each time the panel opens, so changes that were never
        // applied are discarded.
        vStarred.isSelected = wordsLoader.filterStarred
        vWeak.isSelected = wordsLoader.filterStrength.contains(Strength.WEAK)
        vGood.isSelected = wordsLoader.filterStrength.contains(Strength.GOOD)
        vStrong.isSelected = wordsLoader.filterStrength.contains(Strength.STRONG)
        vExcellent.isSelected = wordsLoader.filterStrength.contains(Strength.EXCELLENT)
        vAdjectives.isSelected = wordsLoader.filterCategory.contains(Category.ADJECTIVE)
        vAdverbs.isSelected = wordsLoader.filterCategory.contains(Category.ADVERB)
        vNouns.isSelected = wordsLoader.filterCategory.contains(Category.NOUN)
        vPhrases.isSelected = wordsLoader.filterCategory.contains(Category.OTHER)
        vVerbs.isSelected = wordsLoader.filterCategory.contains(Category.VERB)
    }

    /**
     * Slides the panel down by its own current height and fades the backdrop out, both over 400
     * ms.
     */
    private fun hideFilters() {
        vFiltersContainer.animate().cancel()
        vFiltersContainer.animate()
                .translationY(vFiltersContainer.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(400)
                .start()
        vBackground.animate().cancel()
        vBackground.animate()
                .alpha(0f)
                .setDuration(400)
                .start()
    }
    //endregion

    private val onWordLoadingSuccessCallback: () -> Unit = {
        if (!wordsLoader.isRefreshed)
            vRefresher.isRefreshing = false
        vTotalWords.text = buildTotalWordsString(wordsLoader.totalWords)
        if (wordsLoader.words.isNotEmpty()) {
            // A non-empty list shows review and practice and hides the empty view.
            vVocabularyReview.visibility = View.VISIBLE
            vPractice.visibility = View.VISIBLE
            vEmptyView.visibility = View.GONE
        } else {
            // Review is hidden whenever the list is empty.
            vVocabularyReview.visibility = View.GONE
            // Practice and the empty view change only when the loader is not in its refreshed
            // state; otherwise they keep their previous visibility.
            if (!wordsLoader.isRefreshed) {
                vPractice.visibility = View.GONE
                vEmptyView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Stops the spinner; the toast appears only when no words are loaded, so a failure that
     * happens while a list is already showing is silent.
     */
    private val onWordLoadingFailureCallback: () -> Unit = {
        vRefresher.isRefreshing = false
        if (wordsLoader.words.isEmpty())
            Toast.makeText(this, R.string.failedTryAgain, Toast.LENGTH_SHORT).show()
    }
}
