package com.fennotra.news.view.custom.bubbles

import android.os.Handler
import android.os.Message

import java.lang.ref.WeakReference

/**
 * Handler that dismisses a [BubbleToast] on request, holding it only weakly.
 */
internal class DismissHandler(v: BubbleToast) : Handler() {
    /**
     * A weak reference lets the toast be collected even while a delayed dismiss message is still
     * queued.
     */
    private val mService: WeakReference<BubbleToast> = WeakReference(v)

    /**
     * Dismisses the toast when a [BubbleToast.DISMISS] message arrives.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            BubbleToast.DISMISS -> {
                // The toast may already be collected by now, in which case nothing happens.
                val service = mService.get()
                service?.dismiss()
            }
        }
    }
}
