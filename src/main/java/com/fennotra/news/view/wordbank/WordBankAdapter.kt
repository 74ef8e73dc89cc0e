/*
 * Shows a list of words as expandable cards in a RecyclerView. Each card has the word, its
 * definition, a favorite star, an audio button, and a detail section with an example sentence. The
 * adapter reads rows straight from the loader and redraws every row when the loader reports a
 * successful load. Each holder takes its expanded and favorite state from the Word object, so a
 * recycled row shows the right state again. The adapter passes its coroutine context to each
 * holder, which uses it for its click handlers.
 */
package com.fennotra.news.view.wordbank

import android.graphics.Typeface
import android.media.MediaPlayer
import android.text.Spanned
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.Exposure
import com.fennotra.news.model.Word

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.anko.sdk27.coroutines.onClick

class WordBankAdapter(override val coroutineContext: CoroutineContext, private val wordsLoader: WordsLoader) : RecyclerView.Adapter<WordBankAdapter.Holder>(), CoroutineScope {

    /**
     * Kept in a field so that removeCallback can unregister the same lambda instance that init
     * registered.
     */
    private val onWordLoadingSuccessCallback: () -> Unit = { notifyDataSetChanged() }

    /**
     * Holders are added as RecyclerView creates them and are never removed, so removeCallback can
     * release every row's player.
     */
    private val holders = mutableListOf<Holder>()

    init {
        wordsLoader.addWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
    }

    /**
     * The count is read live from the loader, so changes to its list need the success callback to
     * fire notifyDataSetChanged.
     */
    override fun getItemCount(): Int = wordsLoader.words.size

    /**
     * Call this when the adapter is dropped, so the loader no longer holds a reference to it and
     * the rows' audio players are released.
     */
    fun removeCallback() = wordsLoader.removeWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
            .also { holders.forEach { it.releasePlayer() } }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): Holder =
            Holder(LayoutInflater.from(viewGroup.context).inflate(R.layout.wordbank_card, viewGroup, false), coroutineContext)
                    .also { holders.add(it) }

    override fun onBindViewHolder(holder: Holder, i: Int) = holder.bind(wordsLoader.words[i])


    class Holder(itemView: View, override val coroutineContext: CoroutineContext) : RecyclerView.ViewHolder(itemView), CoroutineScope {

        private val mainPart: View = itemView.findViewById(R.id.main_part)
        private val secondPart: View = itemView.findViewById(R.id.second_part)

        private val star: CheckBox = itemView.findViewById(R.id.star)
        private val angle: ImageView = itemView.findViewById(R.id.angle)
        private val audio: View = itemView.findViewById(R.id.button_audio)

        private val word: TextView = itemView.findViewById(R.id.word)
        private val definition: TextView = itemView.findViewById(R.id.definition)

        private val straight: TextView = itemView.findViewById(R.id.straight)
        private val views: TextView = itemView.findViewById(R.id.views)
        private val category: TextView = itemView.findViewById(R.id.category)

        private val exampleContainer: View = itemView.findViewById(R.id.example_container)
        private val exampleImage: ImageView = itemView.findViewById(R.id.image_example)
        private val example: TextView = itemView.findViewById(R.id.example)

        // The player is created on the first audio tap, and its prepared listener starts playback
        // once prepareAsync finishes. Keeping the delegate lets releasePlayer check isInitialized
        // without creating a player only to release it.
        private val mediaPlayerDelegate = lazy { MediaPlayer().apply { setOnPreparedListener { it.start() } } }
        private val mediaPlayer: MediaPlayer by mediaPlayerDelegate

        fun releasePlayer() {
            if (mediaPlayerDelegate.isInitialized()) mediaPlayer.release()
        }

        fun bind(word: Word) {
            setupMainPart(word)
            setupSecondPart(word)
        }

        private fun setupMainPart(word: Word) = with(word) {
            this@Holder.word.text = word.word
            this@Holder.definition.text = word.definition
            star.isChecked = favorite

            // Listeners are set again on every bind, so a recycled row acts on the word it now
            // shows rather than an earlier one.
            mainPart.onClick { onMainPartClicked(word) }
            star.onClick { onStarClicked(word) }
            audio.onClick { onAudioClicked(word) }
        }

        private fun setupSecondPart(word: Word) {
            secondPart.visibility = if (word.isExpanded) View.VISIBLE else View.GONE
            angle.setImageResource(if (word.isExpanded) R.drawable.angle_up else R.drawable.angle_down)

            // Collapsed rows skip the detail fields. onMainPartClicked fills them when the row is
            // expanded.
            if (!word.isExpanded) return
            with(word) {
                straight.text = strength.capitalize()
                this@Holder.views.text = this.views.toString()
                this@Holder.category.text = this.category.capitalize()
                this@Holder.example.text = this.example

                // Only the first exposure with a non-blank highlight word is used. If there is
                // none, the whole example container is hidden.
                val exposure = exposures.firstOrNull { it.wordToHighlight.isNotBlank() }
                if (exposure != null) {
                    exampleContainer.visibility = View.VISIBLE
                    ImageInteractor.setImage(exposure.imageUrl, exampleImage)
                    // Replaces the plain example text set above with the exposure's sentence, with
                    // the highlight word in bold.
                    this@Holder.example.text = buildExampleString(exposure)
                } else {
                    exampleContainer.visibility = View.GONE
                }
            }
        }

        private fun onMainPartClicked(word: Word) {
            word.isExpanded = !word.isExpanded
            setupSecondPart(word)
        }

        // The word's flag and the checkbox are flipped before the request is sent, and the
        // request's result is not read here.
        private fun onStarClicked(word: Word) {
            word.favorite = !word.favorite
            star.isChecked = word.favorite
            Interactors.client.favourite(word.stringKey, word.favorite)
                    .executeRequest()
        }

        private fun onAudioClicked(word: Word) {
            try {
                mediaPlayer.run {
                    // reset returns a reused player to its idle state before a new data source is
                    // set. Any exception from these calls is caught and dropped, so a failed tap
                    // plays nothing.
                    reset()
                    setDataSource(word.audioUrl)
                    prepareAsync()
                }
            } catch (ignored: Exception) {
                // playback errors are ignored
            }
        }

        // For example, with firstHalf "The ", wordToHighlight "cat" and secondHalf " sat", the
        // text is "The cat sat". Bold then spans from 4 to 7, which covers exactly "cat".
        private fun buildExampleString(exposure: Exposure): SpannableString {
            val string = SpannableString(exposure.firstHalf + exposure.wordToHighlight + exposure.secondHalf)
            val boldStartPosition = exposure.firstHalf.length
            val boldEndPosition = boldStartPosition + exposure.wordToHighlight.length
            string.setSpan(StyleSpan(Typeface.BOLD), boldStartPosition, boldEndPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return string
        }
    }
}
