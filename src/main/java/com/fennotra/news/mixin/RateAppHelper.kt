/*
 * Does nothing with a null activity. Otherwise it tries the market: URI first, and opens the https
 * store page when no app handles that URI.
 */
package com.fennotra.news.mixin

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Opens the app's page in the store, so the user can rate it. */
object RateAppHelper {

    fun launchPlayStore(activity: Activity?) {
        val context = activity ?: return
        val packageName = context.packageName
        // An ActivityNotFoundException from startActivity is what switches to the web page.
        try {
            // The store app, when one is installed.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            // Otherwise the store's web page in a browser.
            context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
