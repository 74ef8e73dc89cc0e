/*
 * Drives the side drawer of the signed-in guide under Robolectric, checking which screen each
 * entry starts and that the started screen's own drawer marks the same entry as selected. Every
 * test starts from Learner.reset and gets its guide from Learner.guide. entry finds a view inside
 * the single SideNavFragment of a screen. tap clicks an entry, lets the host run, then opens the
 * started intent through Learner.open, so the new screen has a drawer of its own to inspect.
 * Further tests check that backend feature flags hide entries and that the toolbar translator
 * works in both directions.
 */
package com.fennotra.news.guide

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.activity.ActionBarFragmentActivity
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.MyAccountActivity
import com.fennotra.news.view.activity.PerformanceActivity
import com.fennotra.news.view.activity.TutoringActivity
import com.fennotra.news.view.activity.UnitCatalogActivity
import com.fennotra.news.view.activity.UpgradeActivity
import com.fennotra.news.view.fragment.GoogleTranslateFragment
import com.fennotra.news.view.fragment.SideNavFragment
import com.fennotra.news.view.groupclass.GroupClassActivity
import com.fennotra.news.view.wordbank.WordBankActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.view.View

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    /**
     * Evaluated on each use rather than stored, so it gives the application Robolectric has set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Before every test this clears the opened-screen controllers, the backend stub, the providers
     * and all stored Realm data, so no sign-in or stored unit carries over from another test.
     */
    @Before fun setUp() = Learner.reset()

    private fun entry(a: ActionBarFragmentActivity, id: Int): TextView {
        // single() fails the test if the screen holds no SideNavFragment or more than one, so each
        // screen must host exactly one drawer fragment.
        val nav = a.supportFragmentManager.fragments.filterIsInstance<SideNavFragment>().single()
        // The entry is looked up in the fragment's own view; that view is null until the fragment
        // has created it, and !! then throws.
        return nav.view!!.findViewById(id)
    }

    /** The user taps a drawer entry; returns the screen it opens, with its own drawer. */
    private fun tap(a: ActionBarFragmentActivity, id: Int): ActionBarFragmentActivity {
        entry(a, id).performClick()
        // Lets pending work run so the start caused by the click has been recorded before it is
        // read.
        Host.idle()
        // nextStartedActivity takes the oldest recorded start off the queue; if the click started
        // nothing it is null, and passing it to Learner.open fails the call.
        return Learner.open(shadowOf(app).nextStartedActivity) as ActionBarFragmentActivity
    }

    @Test
    fun drawerReachesEveryScreenAndEachHighlightsItsEntry() {
        val guide = Learner.guide()
        val drawer = guide.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Simulates a tap on the toolbar's home button, which the check below expects to open the
        // drawer.
        shadowOf(guide).clickMenuItem(android.R.id.home)
        // the host's drawing passes move the drawer along
        assertTrue(Host.settle(2000) { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) })
        // The profile entry shows the address that Learner.signIn typed on the sign-in screen.
        assertEquals(Learner.EMAIL, entry(guide, R.id.sidenav_profile).text.toString())
        // On the guide, its own entry, units, is the selected one.
        assertTrue(entry(guide, R.id.sidenav_units).isSelected)

        // Each entry is paired with the screen class it must start; units is left out because the
        // guide already is that screen.
        val screens = mapOf(R.id.sidenav_profile to MyAccountActivity::class.java, R.id.sidenav_catalog to UnitCatalogActivity::class.java,
            R.id.sidenav_performance to PerformanceActivity::class.java, R.id.sidenav_classes_private to TutoringActivity::class.java,
            R.id.sidenav_classes_group to GroupClassActivity::class.java, R.id.sidenav_wordbank to WordBankActivity::class.java)
        for ((id, screen) in screens) {
            // Every tap is made on the guide, not on the screen opened last, so the guide's drawer
            // must stay usable after each start.
            val opened = tap(guide, id)
            assertEquals(screen, opened.javaClass)
            // The message is the screen's simple name, so a failure says which screen lost its
            // highlight.
            assertTrue(screen.simpleName, entry(opened, id).isSelected)
        }
        // After the taps the guide's drawer must be fully closed; isDrawerVisible is false only
        // when no part of it is on screen.
        assertTrue(Host.settle(2000) { drawer.computeScroll(); !drawer.isDrawerVisible(GravityCompat.START) })
        // back to the units from another screen; the current screen's own entry opens nothing
        val catalog = tap(guide, R.id.sidenav_catalog)
        assertEquals(GuideActivity::class.java, tap(catalog, R.id.sidenav_units).javaClass)
        // The tap above has already drained its start from the queue, so any intent found below
        // would come from this click.
        entry(catalog, R.id.sidenav_catalog).performClick()
        assertEquals(null, shadowOf(app).nextStartedActivity)

        // a user without premium is offered the upgrade, with the trial days left
        val upgrade = guide.supportFragmentManager.fragments.filterIsInstance<SideNavFragment>().single().view!!.findViewById<Button>(R.id.sidenav_voxybox)
        // The expected label is the string resource formatted with 0, so the stub's fresh learner
        // must show a count of zero.
        assertEquals(guide.getString(R.string.sidenav_upgrade, 0), upgrade.text.toString())
        upgrade.performClick()
        // Class names are compared because the intent names its target through its component.
        assertEquals(UpgradeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun featureFlagsHideDrawerEntries() {
        // Both flags are set in the stub before sign-in, so the guide is built with them already
        // off.
        Backend.stub.setFeature(Learner.EMAIL, "enable_group_sessions_on_mobile", false)
        Backend.stub.setFeature(Learner.EMAIL, "has_word_bank_enabled_for_android", false)
        val guide = Learner.guide()
        // Waits on the word bank entry because it is not hidden the moment the guide opens; the
        // checks that follow then read the settled state.
        assertTrue(Host.settle { entry(guide, R.id.sidenav_wordbank).visibility == View.GONE })
        assertEquals(View.GONE, entry(guide, R.id.sidenav_classes_group).visibility)
        // No flag turns private classes off, so their entry stays shown; this proves the flags do
        // not simply hide every entry.
        assertEquals(View.VISIBLE, entry(guide, R.id.sidenav_classes_private).visibility)
    }

    @Test
    fun toolbarTranslatorTranslatesIntoTheUsersLanguage() {
        val guide = Learner.guide()
        // The toolbar's translate item opens a GoogleTranslateFragment, which is found below by
        // its tag.
        shadowOf(guide).clickMenuItem(R.id.translate)
        Host.idle()
        val translator = guide.supportFragmentManager.findFragmentByTag("fragment_edit_name") as GoogleTranslateFragment
        val view = translator.view!!
        // The target language is held in the tag of the to view and must match the learner's
        // language, es here.
        assertEquals("es", view.findViewById<TextView>(R.id.to).tag)
        view.findViewById<EditText>(R.id.inputText).setText("Fresh market")
        view.findViewById<View>(R.id.translate).performClick()
        // The result is filled in asynchronously, so the test waits for any text before comparing
        // the exact words.
        assertTrue(Host.settle { translator.translatedResult!!.text.isNotEmpty() })
        assertEquals("Fresco mercado", translator.translatedResult!!.text.toString())
        // swapped, Spanish to English
        view.findViewById<View>(R.id.swapLanguage).performClick()
        view.findViewById<EditText>(R.id.inputText).setText("mercado")
        view.findViewById<View>(R.id.translate).performClick()
        // Waits for the exact word, because the previous Spanish result stays on screen until the
        // new one arrives and a non-empty check would pass at once.
        assertTrue(Host.settle { translator.translatedResult!!.text.toString() == "market" })
    }
}
