package com.fennotra.news.mixin

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Default getters return the standard dispatchers.
 */
interface CoroutineContextProvider {

    val default: CoroutineContext get() {
        return Dispatchers.Default
    }

    val main: CoroutineContext get() {
        return Dispatchers.Main
    }

    val io: CoroutineContext get() {
        return Dispatchers.IO
    }

    /**
     * Launches on default, so an implementation that overrides it redirects every execute
     * call.
     */
    fun CoroutineScope.execute(block: suspend CoroutineScope.() -> Unit): Job {
        return launch(default) { block() }
    }
}
