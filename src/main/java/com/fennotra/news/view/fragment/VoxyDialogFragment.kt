/*
 * Acts as a base dialog that keeps its instance across configuration changes. Each time it starts,
 * it reports a screen view to Google Analytics, the app's API, Crashlytics and Firebase. Analytics
 * and the API receive the short fragmentName, while the Firebase event carries the full simple
 * class name.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.HitBuilders
import com.google.firebase.analytics.FirebaseAnalytics
import com.fennotra.news.AppController
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.model.UserEventPageView

open class VoxyDialogFragment: DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }

    override fun onStart() {
        super.onStart()
        val fragmentName = fragmentName
        val appController = AppController.get()
        val tracker = appController.tracker

        tracker.setScreenName(fragmentName)
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        // The dialog must be attached to an activity when it starts.
        VoxyApiHelper.firePageViewEvent(UserEventPageView(activity!!, fragmentName))

        Log.d("navigation", this::class.java.simpleName + " DialogFragment onStart")
        Crashlytics.log(this::class.java.simpleName + "in use")

        // Firebase analytics
        val params = Bundle()
        params.putString("screen_name", this::class.java.simpleName)
        FirebaseAnalytics.getInstance(activity!!).logEvent("view_screen_custom", params)
    }

    // Class name after the last '.' or '$', with "Fragment" removed
    open val fragmentName: String
        get() {
            // For example, "com.fennotra.news.view.fragment.VaguePaywallDialog" has no '$', so the
            // text after the last '.' is kept unchanged, while "a.b.Outer$InnerFragment" gives
            // "Inner".
            val fullName = this.javaClass.name
            val firstInnerClass = fullName.lastIndexOf(".")
            val secondInnerClass = fullName.lastIndexOf("$")
            val nameIndex = if (secondInnerClass > firstInnerClass) secondInnerClass else firstInnerClass
            val dialogName = this.javaClass.name.substring(nameIndex + 1)

            return dialogName.replace("Fragment", "")
        }
}
