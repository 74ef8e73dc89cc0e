/*
 * Acts as a base fragment that keeps its instance across configuration changes and reports each
 * start to the same services as the dialog base. It also ties subclasses to the event bus. Otto
 * registration happens in onResume and is undone in onPause, so subclass @Subscribe methods
 * receive events only while the fragment is resumed. The Rx subscriber is released in onDestroy.
 */
package com.fennotra.news.view.fragment

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.fennotra.news.AppController
import com.fennotra.news.api.VoxyApiHelper
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.RxBusSubscriber
import com.fennotra.news.model.UserEventPageView
import com.google.android.gms.analytics.HitBuilders

open class VoxyFragment : Fragment() {
    /**
     * Subclasses may use this subscriber; it is unsubscribed in onDestroy before the superclass
     * teardown runs.
     */
    protected var bus = RxBusSubscriber()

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

        // An activity must be attached when the fragment starts.
        VoxyApiHelper.firePageViewEvent(UserEventPageView(activity!!, fragmentName))

        Crashlytics.log(this::class.java.simpleName + "in use")

        // Firebase analytics
        val params = Bundle()
        params.putString("screen_name", this::class.java.simpleName)
        FirebaseAnalytics.getInstance(activity!!).logEvent("view_screen_custom", params)
    }

    // Class name after the last '.' or '$', with "Fragment" removed
    open val fragmentName: String
        get() {
            // For example, "com.fennotra.news.view.fragment.UnitCatalogFragment" gives
            // "UnitCatalog", while Firebase receives "UnitCatalogFragment".
            val fullName = javaClass.name
            val firstInnerClass = fullName.lastIndexOf(".")
            val secondInnerClass = fullName.lastIndexOf("$")
            val nameIndex = if (secondInnerClass > firstInnerClass) secondInnerClass else firstInnerClass
            val dialogName = javaClass.name.substring(nameIndex + 1)

            return dialogName.replace("Fragment", "")
        }

    override fun onResume() {
        super.onResume()
        BusProvider.register(this)
        Log.d("navigation", this::class.java.simpleName + " fragment onResume")
    }

    override fun onPause() {
        super.onPause()
        BusProvider.unregister(this)
    }

    override fun onDestroy() {
        bus.unsubscribe()
        super.onDestroy()
    }
}
