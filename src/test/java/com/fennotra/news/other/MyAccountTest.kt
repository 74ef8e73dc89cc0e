/*
 * Robolectric tests of the account screen, reached from the side navigation after signing in
 * against the backend stub. Each test first calls Drawer.reset(). account() opens the screen and
 * lets it settle. tap() clicks a view and hands back the intent of the activity that click
 * started. start() checks that intent's target class and then builds that activity from it.
 * Assertions read both the screen's views and the stub's recorded user state and feature flags.
 */
package com.fennotra.news.other

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.activity.HelpActivity
import com.fennotra.news.view.activity.MyAccountActivity
import com.fennotra.news.view.activity.TermsAndConditionsActivity
import com.fennotra.news.view.activity.UpgradeActivity
import com.fennotra.news.view.fragment.VaguePaywallDialog
import com.fennotra.news.view.fragment.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MyAccountTest {
    @Before fun setUp() = Drawer.reset()

    /**
     * Opens MyAccountActivity through the sidenav_profile entry, then calls Host.settle(300) so
     * asynchronous loading has run before the email and time zone views are read.
     */
    private fun account() = Drawer.open(Host.signIn(), R.id.sidenav_profile, MyAccountActivity::class.java).also { Host.settle(300) }

    /** Taps [id] on [screen] and returns the intent of the screen it starts. */
    private fun tap(screen: Activity, id: Int): Intent {
        screen.findViewById<View>(id).performClick()
        // Runs the work the click posted; without it the started intent may not be recorded yet.
        Host.idle()
        // Robolectric's nextStartedActivity removes the intent from its queue, so each tap is read
        // once; it is null when the click started nothing.
        return shadowOf(screen).nextStartedActivity
    }

    private fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        // Checks the destination first, so a wrong screen fails here with both class names instead
        // of later. setup() then creates, starts and resumes the activity with that intent.
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test fun detailsTimeZonePagesRateAndSubscribe() {
        val screen = account()
        assertEquals(Drawer.EMAIL, screen.findViewById<TextView>(R.id.email).text.toString())
        assertEquals("UTC", screen.findViewById<TextView>(R.id.timezone).text.toString())

        // The time zone picker is an AlertDialog list. The item is found by its text, so a missing
        // zone gives indexOf -1 and the click fails.
        screen.findViewById<View>(R.id.timezoneButon).performClick()
        Host.idle()
        val zones = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        zones.clickOnItem(zones.items.indexOf("Europe/Madrid"))
        // Waits up to 5000 for the stub's stored user state to show the new zone. The label is
        // checked only afterwards, once the save has completed.
        assertTrue("time zone saved", Host.settle(5000) { Backend.stub.userState(Drawer.EMAIL)["timezone"].asString == "Europe/Madrid" })
        assertEquals("Europe/Madrid", screen.findViewById<TextView>(R.id.timezone).text.toString())

        val help = start(HelpActivity::class.java, tap(screen, R.id.btn_help))
        // Help and terms both host their content in a WebViewFragment, checked among the new
        // activity's fragments.
        assertTrue(help.supportFragmentManager.fragments.any { it is WebViewFragment })
        val terms = start(TermsAndConditionsActivity::class.java, tap(screen, R.id.btn_termsAndConditions))
        assertTrue(terms.supportFragmentManager.fragments.any { it is WebViewFragment })
        // The rate intent's data must name this package as id=<packageName>.
        assertTrue(tap(screen, R.id.btn_rateApp).dataString!!.contains("id=" + screen.packageName))

        // no subscription: subscribe (not cancel) is offered; the upgrade screen sells nothing here
        assertEquals(View.GONE, screen.findViewById<View>(R.id.cancellationButton).visibility)
        // The upgrade screen is told where it was opened from through the "previous screen" extra,
        // here "account".
        val upgrade = start(UpgradeActivity::class.java, tap(screen, R.id.subscribeButton))
        assertEquals("account", upgrade.intent.getStringExtra("previous screen"))
        val buy = upgrade.findViewById<View>(R.id.buyButton)
        assertFalse("no billing: nothing to buy", buy.isEnabled)
    }

    @Test fun paywallsWhereTheGatesSayNo() {
        // trial over: starting a lesson shows the trial-expired dialog, its call to action the upgrade screen
        val guide = Host.signIn()
        // The lesson start button on the signed-in guide appears only after loading, hence the
        // wait on isShown.
        val startButton = guide.findViewById<View>(R.id.btn_start_lesson)
        assertTrue(Host.settle(5000) { startButton.isShown })
        startButton.performClick()
        Host.idle()
        // The trial-expired dialog's positive button is its call to action; it starts the upgrade
        // screen from the guide activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals("trial expired", start(UpgradeActivity::class.java, shadowOf(guide).nextStartedActivity).intent.getStringExtra("previous screen"))

        // the upgrade page banned for the user: subscribing shows the vague paywall, whose contact opens help
        Drawer.reset()
        // With compare_page disabled for this user, the account screen hides the subscribe button
        // and routes that path to the vague paywall instead.
        Backend.stub.setFeatureDisabled(Drawer.EMAIL, "compare_page", true)
        val screen = account()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.subscribeButton).visibility)
        screen.findViewById<View>(R.id.subscribeButton).performClick()      // as the hidden button's handler would
        Host.idle()
        // single() fails if the click added no VaguePaywallDialog or added more than one.
        val paywall = (screen as FragmentActivity).supportFragmentManager.fragments.single { it is VaguePaywallDialog } as VaguePaywallDialog
        paywall.dialog!!.findViewById<Button>(R.id.contact).performClick()
        Host.idle()
        // The help start is looked for first on the activity and then on the application, so the
        // test passes whichever context the dialog's contact button uses.
        assertEquals(HelpActivity::class.java.name, (shadowOf(screen).nextStartedActivity ?: shadowOf(screen.application).nextStartedActivity).component?.className)
    }
}
