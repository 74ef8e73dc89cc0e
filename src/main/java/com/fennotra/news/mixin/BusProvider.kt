/*
 * Singleton wrapping an Otto bus: post sends each event to Otto on the main thread and also,
 * straight from the calling thread, to RxBus.
 */
package com.fennotra.news.mixin

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Bus

object BusProvider {

    private val mHandler = Handler(Looper.getMainLooper())
    val instance: Bus by lazy {
        Bus()
    }

    fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            instance.post(event)
        } else {
            // Otto events are delivered on the main thread
            mHandler.post { instance.post(event) }
        }

        // RxBus gets the event on the caller's thread, without the main-thread hop.
        RxBus.post(event)
    }

    fun register(o: Any) {
        try {
            instance.register(o)
        } catch (e: RuntimeException) {
            // registration failures are ignored
        }
    }

    fun unregister(o: Any) {
        instance.unregister(o)
    }


}
