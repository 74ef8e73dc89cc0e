/*
 * Keeps one shared, paged list of words fetched through the client, along with the filters that
 * shape each request. Callers register listeners, call firstLoading, then call loadWordsIfNeeded
 * while scrolling. Each load requests the next page at offset, appends it to words and notifies
 * every success listener. A failed load only clears isLoading and notifies the failure listeners.
 * refresh bumps a generation counter so results of earlier requests are ignored, empties the list
 * and restarts from offset zero.
 */
package com.fennotra.news.view.wordbank

import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.tryLaunch
import com.fennotra.news.model.Category
import com.fennotra.news.model.Strength
import com.fennotra.news.model.Word
import com.fennotra.news.model.Words
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Class for managing all interactions with internet for loading words.
 */
object WordsLoader : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    private const val wordsLoadingLimit = 20

    private var job: CompletableJob = Job()

    /**
     * Incremented only by refresh. loadWords captures it at launch and drops the result if it
     * changed by the time the request finishes.
     */
    private var loadGeneration = 0

    val filterStrength: MutableSet<Strength> = mutableSetOf()
    val filterCategory: MutableSet<Category> = mutableSetOf()
    var filterStarred: Boolean = false

    var words: List<Word> = listOf()
        private set
    private var isAllWordsLoaded: Boolean = false
    var totalWords: Int = 0
        private set
    var offset = 0
    var isLoading: Boolean = false
    var isRefreshed: Boolean = false

    private val onWordLoadingSuccessCallback = mutableListOf<() -> Unit>()
    private val onWordLoadingFailureCallback = mutableListOf<() -> Unit>()

    /**
     * A page shorter than the limit marks the end: 12 words with a limit of 20 sets
     * isAllWordsLoaded. Offset grows by the limit, not by the number of words received.
     */
    private val onWordLoadingSuccess: (data: Words) -> Unit = { data ->
        isLoading = false
        isAllWordsLoaded = wordsLoadingLimit > data.words.size
        offset += wordsLoadingLimit
        words = words + data.words
        totalWords = data.totalInFilter

        onWordLoadingSuccessCallback.forEach {
            it()
        }
    }

    private val onWordLoadingFailure: () -> Unit = {
        isLoading = false

        onWordLoadingFailureCallback.forEach {
            it()
        }
    }

    /**
     * Unlike refresh, this also drops every listener and keeps the generation, so a request
     * already running can still append to the emptied list.
     */
    fun clear() {
        words = listOf()
        onWordLoadingSuccessCallback.clear()
        onWordLoadingFailureCallback.clear()
        offset = 0
        isLoading = false
        isAllWordsLoaded = false
    }

    fun addWordLoadingSuccessCallback(callback: () -> Unit) {
        onWordLoadingSuccessCallback.add(callback)
    }

    fun removeWordLoadingSuccessCallback(callback: () -> Unit) {
        onWordLoadingSuccessCallback.remove(callback)
    }

    fun addWordLoadingFailureCallback(callback: () -> Unit) {
        onWordLoadingFailureCallback.add(callback)
    }

    fun removeWordLoadingFailureCallback(callback: () -> Unit) {
        onWordLoadingFailureCallback.remove(callback)
    }

    private fun loadWords() {
        isLoading = true
        val generation = loadGeneration
        tryLaunch(
            toDo = {
                Interactors.client.words(
                    filterStrength.joinToString(",").toLowerCase(Locale.ROOT),
                    filterCategory.joinToString(",").toLowerCase(Locale.ROOT),
                    filterStarred,
                    wordsLoadingLimit,
                    offset
                ).execute().body()!!
            },
            onSuccess = { data -> if (generation == loadGeneration) onWordLoadingSuccess(data) },
            onFailure = { if (generation == loadGeneration) onWordLoadingFailure() }
        )
    }

    fun loadWordsIfNeeded(visibleItemCount: Int, firstItemVisiblePosition: Int) {
        // Loads once the visible window reaches the last loaded word: 10 visible items from
        // position 15 with 25 words loaded gives 25 >= 25 and starts a load.
        if (!isLoading && !isAllWordsLoaded &&
            ((visibleItemCount + firstItemVisiblePosition) >= words.size)
        ) {
            loadWords()
        }
    }

    /**
     * Loads the words or, if there's data already, forces the list to update.
     */
    fun firstLoading() {
        if (words.isEmpty()) {
            loadWords()
        } else {
            // With words already cached, no request is made and the listeners are just replayed.
            onWordLoadingSuccessCallback.forEach {
                it()
            }
        }
    }

    /**
     * Triggers an update of the data.
     */
    fun refresh() {
        loadGeneration++
        offset = 0
        isLoading = false
        isAllWordsLoaded = false
        words = listOf()
        // True only while the listeners run here, so they can tell a reset from a newly arrived
        // page.
        isRefreshed = true

        onWordLoadingSuccessCallback.forEach {
            it()
        }
        isRefreshed = false

        loadWords()
    }

    /**
     * This method resets the [Word.known] flag for loaded word list.
     * <br/>
     * It needs to be used whenever a list of saved words is refreshed.
     */
    fun clearKnownInformation() {
        // Changes the shared Word objects in place, so anything else holding them sees isKnown as
        // null.
        words.forEach {
            it.isKnown = null
        }
    }
}
