package com.fennotra.news.view.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.fennotra.news.R

/**
 * A spinner beside the message passed in the "KEY_MESSAGE" argument, shown while work runs.
 */
class VoxyProgressDialog : VoxyDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_voxy_progress, container, false)
        view.findViewById<TextView>(R.id.progress_dialog_message).text = arguments?.getString(KEY_MESSAGE)
        return view
    }

    companion object {
        const val KEY_MESSAGE = "KEY_MESSAGE"
    }
}
