/*
 * Drives the tutoring screens for tests. open signs the seed user in on LoginActivity, builds the
 * units guide, taps tutoring in its side drawer, and builds TutoringActivity from the intent that
 * tap started. It keeps every controller in opened so reset can tear them down. The view helpers
 * all go through page(), the current pager tab's fragment view, and skip hidden views because the
 * tabs reuse the same ids. Each step settles afterwards, so posted work and stub responses land
 * before the next lookup.
 */
package com.fennotra.news.tutoring

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.fennotra.news.AppController
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.activity.TutoringActivity
import io.realm.Realm
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: the seed user signs in and opens tutoring from the units guide's side drawer. */
object TutoringFlow {
    /**
     * The same seed user as in Steps, kept separately here.
     */
    const val EMAIL = "learner@example.com"
    const val PASSWORD = "Market-Day-42"

    /**
     * Controllers of every activity open() built, oldest first.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    /**
     * Fresh stub and Realm. The buses are static and outlive a test's app: activities left open
     * would keep their subscriptions (and their producer of the filter model), so each test's
     * screens are paused and destroyed here.
     */
    fun reset() {
        // Tears down newest first. runCatching lets teardown go on when one screen is already
        // destroyed or throws, so the stub and store are still reset.
        opened.asReversed().forEach { c -> runCatching { c.pause().stop().destroy() } }
        opened.clear()
        Backend.stub.reset()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.deleteAll() } }
    }

    /** Signs in on the login screen, opens the units guide and taps tutoring in its side drawer. */
    fun open(): TutoringActivity {
        val app = RuntimeEnvironment.getApplication() as AppController
        // Providers are created on each open, not in reset.
        Host.createProviders(app)
        val login = Robolectric.buildActivity(LoginActivity::class.java).also { opened.add(it) }.setup().get()
        // Signs in by calling the login screen's method directly rather than through its form.
        login.login(EMAIL, PASSWORD, "", "", "")
        // Waits for the guide to start, from either the login screen's queue or the application's.
        // peek leaves the intent queued.
        assertTrue("signed in", Host.settle(5000) { started(login, app)?.component?.className == GuideActivity::class.java.name })
        // The guide is built with a plain intent, not the one the sign-in started.
        val guide = Robolectric.buildActivity(GuideActivity::class.java).also { opened.add(it) }.setup().get()
        Host.settle(300)
        guide.findViewById<View>(R.id.sidenav_classes_private).performClick()
        var intent: Intent? = null
        // Each pass takes the next started intent off the guide's queue until the tutoring one
        // shows up; others are dropped.
        assertTrue("tutoring started", Host.settle(3000) {
            intent = shadowOf(guide).nextStartedActivity; intent?.component?.className == TutoringActivity::class.java.name })
        // Built from the captured intent, so its extras reach the screen.
        val tutoring = Robolectric.buildActivity(TutoringActivity::class.java, intent).also { opened.add(it) }.setup().get()
        Host.settle(300)
        return tutoring
    }

    private fun started(a: Activity, app: AppController): Intent? =
        shadowOf(a).peekNextStartedActivity() ?: shadowOf(app).peekNextStartedActivity()

    fun pager(a: Activity): ViewPager = a.findViewById(R.id.viewpager)

    /** The view of the tab the pager shows (the other tabs hold views with the same ids). */
    fun page(a: TutoringActivity): View =
        a.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:${pager(a).currentItem}")!!.requireView()

    /**
     * Only views shown on the current tab, or null when there is none.
     */
    fun shown(a: TutoringActivity, id: Int): View? = Host.find(page(a)) { it.id == id && it.isShown }

    /** Taps the shown view with this id and lets the app answer. */
    fun click(a: TutoringActivity, id: Int) {
        // The failure message names the id and dumps the screen.
        val v = shown(a, id) ?: throw AssertionError("no shown " + a.resources.getResourceEntryName(id) + " on\n" + Host.screen(a))
        v.performClick()
        Host.settle(200)
    }

    /**
     * Exact match on the whole text of a shown TextView.
     */
    fun text(v: View, s: String): TextView? = Host.find(v) { it is TextView && it.isShown && it.text.toString() == s } as TextView?

    /** The texts shown in this view, one a line. */
    fun texts(v: View): String {
        // Unlike Steps.texts, hidden subtrees and blank texts are skipped, so a hidden layout's
        // labels never appear.
        val out = StringBuilder()
        fun walk(x: View) {
            // A hidden parent hides all its children, so the walk stops there.
            if (!x.isShown) return
            if (x is TextView && x.text.isNotBlank()) out.append(x.text).append('\n')
            if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i))
        }
        walk(v)
        return out.toString()
    }

    /** Waits for the shown list with this id to hold [n] rows and taps row [row]. */
    fun tapRow(a: TutoringActivity, id: Int, n: Int, row: Int) {
        var list: ListView? = null
        // Waits for exactly n rows; more or fewer keeps it waiting until the 4 s run out.
        assertTrue("list of $n", Host.settle(4000) { list = shown(a, id) as ListView?; list?.adapter?.count == n })
        // A fresh row view is made for the click, with position row and id 0.
        list!!.performItemClick(list!!.adapter.getView(row, null, list), row, 0)
        Host.settle(200)
    }

    /** The dialog fragment shown with this type in [fm] or any child manager below it. */
    fun <T : DialogFragment> dialog(fm: FragmentManager, type: Class<T>): T? {
        // Searches depth first through the fragments, then the child managers of added ones. The
        // first showing instance wins, and instances whose dialog is not showing are skipped.
        for (f in fm.fragments) {
            if (type.isInstance(f) && (f as DialogFragment).dialog?.isShowing == true) return type.cast(f)
            if (f.isAdded) dialog(f.childFragmentManager, type)?.let { return it }
        }
        return null
    }

    /**
     * Throws when none is shown, and the fragment's dialog must be an AlertDialog.
     */
    fun alert(fm: FragmentManager, type: Class<out DialogFragment>): AlertDialog =
        (dialog(fm, type) ?: throw AssertionError("no ${type.simpleName} shown")).dialog as AlertDialog
}
