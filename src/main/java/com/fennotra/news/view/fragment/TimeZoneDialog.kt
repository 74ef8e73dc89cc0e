package com.fennotra.news.view.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.VoxyApiHelper
import java.util.TimeZone

/**
 * Lists every time zone id with the stored one checked. Picking one stores it in the preferences,
 * sends it to the server and tells the listener.
 */
class TimeZoneDialog : VoxyDialogFragment() {

    interface TimeZoneSelectedListener {
        fun onTimeZoneSelected(id: String)
    }

    private var listener: TimeZoneSelectedListener? = null

    fun setOnDismissListener(listener: TimeZoneSelectedListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ids = TimeZone.getAvailableIDs().sortedArray()
        val current = AppController.get().preferences.timezone ?: TimeZone.getDefault().id
        return AlertDialog.Builder(activity)
                .setTitle(R.string.time_zone_dialog_title)
                .setSingleChoiceItems(ids, ids.indexOf(current)) { _, which -> select(ids[which]) }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    private fun select(id: String) {
        val app = AppController.get()
        val prefs = app.preferences
        prefs.timezone = id
        app.preferences = prefs
        VoxyApiHelper.postTimezone(id)
        listener?.onTimeZoneSelected(id)
        dismiss()
    }
}
