// Stand-in for Anko (org.jetbrains.anko: Commons, Dialogs, Intents, Layouts), which is not served
// here. Only the helpers this app calls, doing the same through the plain Android API.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

/** Opens [url] in a browser; false when nothing can show it. */
fun Context.browse(url: String, newTask: Boolean = false): Boolean = try {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    false
}

fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

/** Collects a dialog's parts; [build]/[show] turn them into an android.app.AlertDialog. */
class AlertBuilder(val ctx: Context) {
    var title: CharSequence? = null
    var titleResource: Int = 0
        set(value) { field = value; title = ctx.getText(value) }
    var message: CharSequence? = null
    var isCancelable: Boolean = true
    var body: View? = null
    private var positive: Pair<Int, (DialogInterface) -> Unit>? = null
    private var negative: Pair<Int, (DialogInterface) -> Unit>? = null

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        positive = buttonTextResource to onClicked
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        negative = buttonTextResource to onClicked
    }

    fun build(): AlertDialog = AlertDialog.Builder(ctx).apply {
        title?.let { setTitle(it) }
        message?.let { setMessage(it) }
        body?.let { setView(it) }
        setCancelable(isCancelable)
        positive?.let { (text, onClicked) -> setPositiveButton(text) { dialog, _ -> onClicked(dialog) } }
        negative?.let { (text, onClicked) -> setNegativeButton(text) { dialog, _ -> onClicked(dialog) } }
    }.create()

    fun show(): DialogInterface = build().apply { show() }
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null) =
    AlertBuilder(this).apply {
        this.message = message
        title?.let { this.title = it }
        init?.invoke(this)
    }

fun Context.alert(messageResource: Int, titleResource: Int? = null, init: (AlertBuilder.() -> Unit)? = null) =
    alert(getText(messageResource), titleResource?.let { getText(it) }, init)

/** The dialog's body: views made in [dsl] go into one frame that becomes the custom view. */
fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    // Anko makes the single view built in dsl the custom view itself; here every view built is
    // wrapped in a FrameLayout.
    body = FrameLayout(ctx).apply(dsl)
}

/** Adds a TextView to this view group (the only ViewManager the callers use). */
fun ViewManager.textView(init: TextView.() -> Unit): TextView {
    // A ViewManager that is not a ViewGroup fails this cast; Anko's textView adds to any
    // ViewManager.
    val group = this as ViewGroup
    return TextView(group.context).apply(init).also { group.addView(it) }
}

/** Write-only: the colour resource is resolved and set as the text colour. */
var TextView.textColorResource: Int
    get() = throw UnsupportedOperationException("textColorResource has no getter")
    @JvmName("setTextColorResourceProperty") set(colorId) = setTextColorResource(colorId)

fun TextView.setTextColorResource(colorId: Int) = setTextColor(ContextCompat.getColor(context, colorId))

fun View.setBackgroundColorResource(colorId: Int) = setBackgroundColor(ContextCompat.getColor(context, colorId))

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)
