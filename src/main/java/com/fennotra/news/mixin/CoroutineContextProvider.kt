package com.fennotra.news.mixin

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Default methods return the standard dispatchers.
 */
interface CoroutineContextProvider {

    fun getDefault(): CoroutineContext {
        return Dispatchers.Default
    }

    fun getMain(): CoroutineContext {
        return Dispatchers.Main
    }

    fun getIO(): CoroutineContext {
        return Dispatchers.IO
    }

    /**
     * Launches on getDefault(), so an implementation that overrides it redirects every execute
     * call.
     */
    fun CoroutineScope.execute(block: suspend CoroutineScope.() -> Unit): Job {
        return launch(getDefault()) { block() }
    }
}
