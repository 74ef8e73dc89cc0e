package com.fennotra.news.view.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

/**
 * A title, a message, a positive button and an optional negative one; the listener hears which
 * was chosen. Backing out of the dialog counts as the negative choice.
 */
class VoxyMessageDialogFragment : VoxyDialogFragment() {

    interface DialogFinishedListener {
        fun onDialogPositive()
        fun onDialogNegative()
    }

    private var listener: DialogFinishedListener? = null

    fun setListener(listener: DialogFinishedListener?) {
        this.listener = listener
    }

    /** Adds the negative button; call before the dialog is shown. */
    fun setNegativeCTA(cta: String?) {
        val args = arguments ?: Bundle()
        args.putString(KEY_NEGATIVE_CTA, cta)
        arguments = args
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        val builder = AlertDialog.Builder(activity)
                .setTitle(args.getString(KEY_TITLE))
                .setMessage(args.getString(KEY_MESSAGE))
                .setPositiveButton(args.getString(KEY_POSITIVE_CTA)) { _, _ -> listener?.onDialogPositive() }
        args.getString(KEY_NEGATIVE_CTA)?.let {
            builder.setNegativeButton(it) { _, _ -> listener?.onDialogNegative() }
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onDialogNegative()
    }

    companion object {
        const val KEY_TITLE = "KEY_TITLE"
        const val KEY_MESSAGE = "KEY_MESSAGE"
        const val KEY_POSITIVE_CTA = "KEY_POSITIVE_CTA"
        const val KEY_NEGATIVE_CTA = "KEY_NEGATIVE_CTA"

        @JvmStatic
        fun newInstance(title: String?, message: String?, positiveCta: String?): VoxyMessageDialogFragment {
            val fragment = VoxyMessageDialogFragment()
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_MESSAGE, message)
            args.putString(KEY_POSITIVE_CTA, positiveCta)
            fragment.arguments = args
            return fragment
        }
    }
}
