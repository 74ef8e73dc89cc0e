/*
 * Shows a translation dialog with a source field, a target field and an input box, where the
 * target language starts as the app locale's language. The swap button exchanges the source and
 * target, and the translate button or the keyboard action sends the input text. Each request logs
 * an analytics event, hides the keyboard and calls the client's translate with the two language
 * codes kept in the views' tags. The callback puts the result in the output view. The keyboard is
 * also hidden when the view is destroyed.
 */
package com.fennotra.news.view.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.analytics.HitBuilders
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest

class GoogleTranslateFragment : VoxyDialogFragment() {

    var translatedResult: TextView? = null
    internal var from: TextView? = null
    internal var to: TextView? = null
    internal var input: EditText? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.googletranslate, container, false)
        from = rootView.findViewById<TextView>(R.id.from)
        to = rootView.findViewById<TextView>(R.id.to)

        //if the app locale differs from the target language
        //update the "to" field
        if (!AppController.get().locale?.language.equals(to!!.tag.toString(), ignoreCase = true)) {
            // The tag holds the language code sent in requests and the text holds the shown name,
            // so both change together. For example, with locale language "de" and tag "es", the
            // case-insensitive check fails and the tag becomes "de".
            to!!.tag = AppController.get().locale!!.language
            to!!.text = AppController.get().locale!!.displayLanguage
        }

        input = rootView.findViewById<EditText>(R.id.inputText)
        // Both buttons share this listener, so any click that is not from swapLanguage sends a
        // translation.
        val listener = View.OnClickListener { v ->
            if (v.id == R.id.swapLanguage)
                onSwapLanguage()
            else
                sendTranslateRequest(input!!.text.toString())
        }
        rootView.findViewById<View>(R.id.swapLanguage).setOnClickListener(listener)
        rootView.findViewById<View>(R.id.translate).setOnClickListener(listener)
        input!!.imeOptions = EditorInfo.IME_ACTION_GO

        translatedResult = rootView.findViewById(R.id.translatedText)
        // Any editor action sends a request, not only GO. Returning false leaves the event to the
        // default handling as well.
        val translateListener = TextView.OnEditorActionListener { v, actionId, event ->
            sendTranslateRequest(input!!.text.toString())
            false
        }
        rootView.findViewById<EditText>(R.id.inputText).setOnEditorActionListener(translateListener)
        dialog!!.setTitle(getString(R.string.translate))

        return rootView
    }

    private fun sendTranslateRequest(word: String) {
        // The label is "L2 > L1" only when the source tag is exactly "en". Unlike the locale
        // check, this test is case-sensitive.
        AppController.get()
                .tracker
                .send(HitBuilders.EventBuilder()
                        .setCategory("Activity")
                        .setAction("Submit Translation Request")
                        .setLabel(if (from!!.tag.toString() == "en") "L2 > L1" else "L1 > L2")
                        .setValue(0)
                        .build())

        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        val support = Interactors.client
        executeRequest(
                support.translate(word, from!!.tag.toString(), to!!.tag.toString()),
                {
                    // A null translation clears the output instead of leaving the previous result.
                    translatedResult!!.text = it!!.translation ?: ""
                }
        )
    }

    /**
     * The old source values are read first because the source views are overwritten before the
     * target takes them.
     */
    private fun onSwapLanguage() {
        val oldFrom = from!!.text.toString()
        val oldFromTag = from!!.tag.toString()

        from!!.text = to!!.text
        from!!.tag = to!!.tag
        to!!.text = oldFrom
        to!!.tag = oldFromTag
    }

    override fun onDestroyView() {
        val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden with the view's window token while the view still exists, before
        // the superclass tears it down.
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        super.onDestroyView()
    }
}
