package com.fennotra.news.view.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import com.fennotra.news.R
import com.fennotra.news.view.activity.UpgradeActivity

/**
 * Tells a user whose trial has ended that lessons need a subscription; the call to action opens
 * the upgrade screen.
 */
class TrialExpiredDialog : VoxyDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        return AlertDialog.Builder(activity)
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(args.getString(KEY_MESSAGE))
                .setPositiveButton(args.getString(KEY_CTA)) { _, _ ->
                    val intent = Intent(activity, UpgradeActivity::class.java)
                    intent.putExtra("previous screen", "trial expired")
                    startActivity(intent)
                }
                .setNegativeButton(R.string.trial_expired_not_now, null)
                .create()
    }

    companion object {
        const val KEY_TITLE = "KEY_TITLE"
        const val KEY_MESSAGE = "KEY_MESSAGE"
        const val KEY_CTA = "KEY_CTA"

        @JvmStatic
        fun newInstance(title: String?, message: String?, cta: String?): TrialExpiredDialog {
            val fragment = TrialExpiredDialog()
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_MESSAGE, message)
            args.putString(KEY_CTA, cta)
            fragment.arguments = args
            return fragment
        }
    }
}
