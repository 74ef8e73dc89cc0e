// Stand-in for Anko's coroutine listeners (org.jetbrains.anko.sdk27.coroutines), which are not
// served here. Each click launches the suspend handler on the given dispatcher (main by default).
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** Replaces the view's click listener. Inside [handler], `this` stays the caller's receiver. */
fun View.onClick(context: CoroutineContext = Dispatchers.Main, handler: suspend (v: View?) -> Unit) {
    setOnClickListener { v -> CoroutineScope(context).launch { handler(v) } }
}
