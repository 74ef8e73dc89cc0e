/*
 * Feeds an expandable list in which each group is one keyword from the resource helper's string
 * list, and each group has exactly one child showing that keyword's definition, context sentence,
 * synonyms, translations and audio button. Group and child rows are inflated once and reused
 * through holder objects kept in each view's tag. Binding a child whose group has no cached
 * translation launches a background request on the hosting activity. The reply is stored in the
 * SparseArray on the main thread, and notifyDataSetChanged then rebinds the child from that cache.
 * The audio button carries its URL in its tag to onClick, which feeds one shared MediaPlayer.
 */
package com.fennotra.news.view.adapter

import android.content.Context
import android.media.MediaPlayer
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.model.TranslateModel
import com.fennotra.news.model.VoxyString
import com.fennotra.news.view.activity.ActivitySequenceActivity

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * mContext must be an ActivitySequenceActivity because sendTranslateRequest casts it to launch
 * coroutines. When resourceHelper is null, getGroupCount reports zero, while the view methods
 * dereference it with !!.
 */
class StringAdapter(private val mContext: Context, private val resourceHelper: ResourceHelper?) :
    BaseExpandableListAdapter(), View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private val mLayoutInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Created on the first audio click and shared by every row, so a new click replaces whatever
     * clip was loaded.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Keyed by group position: first holds the keyword translation and second the context
     * translation. Entries are only ever put, so a group keeps its stored pair once one arrives.
     */
    private val translations: SparseArray<Pair<String, String>> =
        SparseArray<Pair<String, String>>()

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return ""
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // With one child per group, childPosition is 0, so group 3 gives 3 * 1024 + 0 = 3072.
        return (groupPosition * 1024 + childPosition).toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val viewHolder: ChildViewHolder
        val v: View
        // The group index selects the string, and the single child always describes that same
        // string.
        val string: VoxyString = resourceHelper!!.strings!![groupPosition]
        // A fresh view gets its lookups cached in a holder. A recycled view reuses the holder from
        // its tag, which assumes it was inflated from this child layout.
        if (convertView == null) {
            v = mLayoutInflater.inflate(R.layout.expandablelist_string_child, parent, false)
            viewHolder = ChildViewHolder()
            viewHolder.definition =
                v.findViewById(R.id.txt_definition)
            viewHolder.synonyms =
                v.findViewById(R.id.txt_synonyms)
            viewHolder.context =
                v.findViewById(R.id.txt_context)
            viewHolder.keywordTranslationHeader =
                v.findViewById(R.id.txt_keywordTranslationHeader)
            viewHolder.keywordTranslation =
                v.findViewById(R.id.txt_keywordTranslation)
            viewHolder.contextTranslationHeader =
                v.findViewById(R.id.txt_contextTranslationHeader)
            viewHolder.contextTranslation =
                v.findViewById(R.id.txt_contextTranslation)
            viewHolder.audio =
                v.findViewById(R.id.audioButton)
            v.tag = viewHolder
        } else {
            v = convertView
            viewHolder = convertView.tag as ChildViewHolder
        }

        //set the definition and context
        viewHolder.definition!!.text = string.definition
        // The context sentence is found by the keyword's text and serves both for display and as
        // the text sent for translation.
        val context: String = resourceHelper.getContextForKeyword(string.text!!)
        viewHolder.context!!.text = context
        // The synonyms view is cleared when no synonyms exist, so a recycled view never shows an
        // earlier row's list.
        if (!string.distractors.synonym.isEmpty()) {
            // The separator is added only once the buffer has content, so synonyms "big" and
            // "large" become "big, large" with no leading comma.
            val synonymBuffer = StringBuffer()
            for (synonym in string.distractors.synonym) {
                if (synonymBuffer.isNotEmpty()) {
                    synonymBuffer.append(", ")
                }
                synonymBuffer.append(synonym.text)
            }
            viewHolder.synonyms!!.text = synonymBuffer
        } else {
            viewHolder.synonyms!!.text = ""
        }

        //if translations are present, set them, else request translations
        if (this.translations[groupPosition] != null) {
            viewHolder.keywordTranslation!!.text = this.translations[groupPosition].first
            viewHolder.contextTranslation!!.text = this.translations[groupPosition].second
        } else {
            // Nothing marks a request as in flight, so each bind of an untranslated group before
            // the reply lands starts another pair of requests. A recycled view shows no earlier
            // row's translations meanwhile.
            viewHolder.keywordTranslation!!.text = ""
            viewHolder.contextTranslation!!.text = ""
            sendTranslateRequest(string.text!!, context, groupPosition)
        }

        //set listener for audio file
        viewHolder.audio!!.setOnClickListener(this)
        // Set on every bind because a recycled button may have carried another group's URL;
        // onClick reads it back as the data source.
        viewHolder.audio!!.tag = resourceHelper.getAudioUrlForString(string)
        return v
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return 1
    }

    override fun getGroup(groupPosition: Int): Any {
        return ""
    }

    override fun getGroupCount(): Int {
        try {
            // Logs whether the helper and its list are null before the size is read. A
            // NullPointerException from either !! is logged and turned into zero groups, so the
            // list shows empty.
            Crashlytics.log("String List Fragment, resourceHelper is Null: ${if (resourceHelper == null) "True" else "False"}")
            Crashlytics.log("String List Fragment, string is Null: ${if (resourceHelper!!.strings == null) "True" else "False"}")
            return resourceHelper.strings!!.size
        } catch (e: NullPointerException) {
            Crashlytics.logException(e)
            return 0
        }

    }

    override fun getGroupId(groupPosition: Int): Long {
        // For example, group 3 gets id 3072; these ids rely on positions, which hasStableIds
        // declares stable.
        return (groupPosition * 1024).toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val viewHolder: ParentViewHolder
        val v: View
        // Same reuse pattern as the child row, with a single keyword field.
        if (convertView == null) {
            v = mLayoutInflater.inflate(R.layout.expandablelist_string_header, parent, false)
            viewHolder = ParentViewHolder()
            viewHolder.keyword =
                v.findViewById(R.id.txt_keyword)
            v.tag = viewHolder
        } else {
            v = convertView
            viewHolder = convertView.tag as ParentViewHolder
        }

        //set keyword
        viewHolder.keyword!!.text = resourceHelper!!.strings!![groupPosition].text
        return v
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun onClick(v: View) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setOnPreparedListener(this)
        }
        try {
            // A tag that is not a String, or any failure in setDataSource or prepareAsync, is
            // swallowed, so the click then plays nothing.
            val tag: String = v.tag as String
            // reset returns the player to idle so a new source can be set even while an earlier
            // clip is playing or preparing.
            mediaPlayer!!.reset()
            mediaPlayer!!.setDataSource(tag)
            // Returns at once; playback begins in onPrepared when preparation finishes.
            mediaPlayer!!.prepareAsync()
        } catch (ignored: Exception) {
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    private fun sendTranslateRequest(keyword: String, context: String, groupPosition: Int) {
        (mContext as ActivitySequenceActivity).launch(Interactors.iCoroutine.io) {
            runCatching {
                val target = AppController.get().nativeLanguageString
                // Two blocking calls run in sequence, keyword first and then context, each
                // translating from "en" into the app's native language string.
                val keywordTranslationCall = Interactors.client.translate(keyword, "en", target)
                val keywordResponse: TranslateModel? = keywordTranslationCall.execute().body()
                var translatedKeyword: String = ""

                if (keywordResponse != null) {
                    translatedKeyword = keywordResponse.translation ?: ""
                }

                val contextTranslationCall = Interactors.client.translate(context, "en", target)

                val contextResponse: TranslateModel? = contextTranslationCall.execute().body()
                var translatedContext: String = ""

                if (contextResponse != null) {
                    translatedContext = contextResponse.translation ?: ""
                }

                // The SparseArray is written on the main thread, where getChildView reads it.
                // Either field is stored as an empty string when its response
                // body or translation is null.
                // Adapter notifications must be made on the main thread, so the switch back
                // happens before the store and the refresh.
                withContext(Interactors.iCoroutine.main) {
                    translations.put(groupPosition, Pair(translatedKeyword, translatedContext))
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Rewinds the finished clip to its start.
        mp.seekTo(0)
    }

    /**
     * Holds the view lookups for one inflated child row so rebinding skips findViewById.
     */
    private class ChildViewHolder {
        internal var definition: TextView? = null
        internal var synonyms: TextView? = null
        internal var context: TextView? = null
        internal var keywordTranslationHeader: TextView? = null
        internal var keywordTranslation: TextView? = null
        internal var contextTranslationHeader: TextView? = null
        internal var contextTranslation: TextView? = null
        internal var audio: ImageButton? = null
    }

    /**
     * Holds the keyword lookup for one inflated group header.
     */
    private class ParentViewHolder {
        internal var keyword: TextView? = null
    }
}
