package com.fennotra.news.view.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.fennotra.news.R

/**
 * Greets a returning user who is sent through the first-use flow again, explaining why the
 * questions come up once more.
 */
class OldUserDialogFragment : VoxyDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
                .setTitle(R.string.old_user_dialog_title)
                .setMessage(R.string.old_user_dialog_message)
                .setPositiveButton(R.string.old_user_dialog_cta, null)
                .create()
    }
}
