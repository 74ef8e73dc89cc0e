/*
 * Exercises the group-class screen opened from the side drawer. Cards are listed from the stub.
 * Reserving goes through a disclaimer and a terms dialog, and booked classes can be cancelled or
 * joined. The server refuses a reservation when it holds no accepted terms. Each test resets the
 * stub and Realm, signs in, opens the screen and finds cards by title. Dialogs are answered
 * through the latest AlertDialog, and outcomes are read from button labels and the stub's request
 * log.
 */
package com.fennotra.news.other

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.view.groupclass.GroupClassActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Shared steps of the other-screens tests: a fresh stub and Realm, and the side drawer. */
internal object Drawer {
    const val EMAIL = "learner@example.com"

    fun reset() {
        Backend.stub.reset()
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.deleteAll() } }
    }

    /** Taps a side-drawer entry of [from] and starts the screen it asks for with the intent built. */
    fun <T : Activity> open(from: Activity, entry: Int, type: Class<T>): T {
        from.findViewById<View>(entry).performClick()
        var intent: Intent? = null
        // Waits up to 3000 ms. Each poll consumes a started intent, so one of another class is
        // dropped.
        assertTrue("opened ${type.simpleName}", Host.settle(3000) {
            intent = shadowOf(from).nextStartedActivity; intent?.component?.className == type.name })
        // The started intent itself is passed to the new screen, so whatever it carries reaches
        // it.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

}

/**
 * The h2400dp height lets the list lay out more cards as child views. button() searches only
 * those.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2400dp")
class GroupClassTest {
    @Before fun setUp() = Drawer.reset()

    /**
     * Signs in again on every call, so a call after a stub reset shows what the reset server now
     * sends.
     */
    private fun screen(): Pair<GroupClassActivity, RecyclerView> {
        val screen = Drawer.open(Host.signIn(), R.id.sidenav_classes_group, GroupClassActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.group_class_list)
        assertTrue("classes listed", Host.settle(5000) { (list.adapter?.itemCount ?: 0) > 0 })
        return screen to list
    }

    /** The action button of the card titled [title]. */
    private fun button(list: RecyclerView, title: String): Button {
        // Idles first so changed cards are rebound before their labels are read. first throws when
        // no laid-out card has the title.
        Host.idle()
        val card = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.topic).text == title }
        return card.findViewById(R.id.button)
    }

    private fun answer(which: Int) {
        Host.idle()
        // The latest AlertDialog is the one just shown, so two calls in a row answer the
        // disclaimer and then the terms.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(which).performClick()
        Host.idle()
    }

    /**
     * Trailing slashes are trimmed, so "/302/reserve" also matches a path ending in
     * "/302/reserve/".
     */
    private fun posts(what: String) = Backend.stub.requests().filter { it.method == "POST" && it.path.trimEnd('/').endsWith(what) }

    @Test fun listReserveWithTermsCancelAndJoin() {
        val (screen, list) = screen()
        assertEquals("Join", button(list, "Small Talk at Work").text)      // reserved, its window open
        assertEquals("Class full", button(list, "Presenting Numbers").text)

        button(list, "Ordering Food").performClick()                         // first booking: disclaimer, then terms
        answer(DialogInterface.BUTTON_POSITIVE)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue("reserved", Host.settle(5000) { button(list, "Ordering Food").text == "Cancel" })
        assertTrue("terms recorded", Backend.stub.userState(Drawer.EMAIL).get("accepted_terms").asBoolean)
        assertEquals(200, posts("/302/reserve").single().status)

        button(list, "Ordering Food").performClick()
        assertTrue("cancelled", Host.settle(5000) { button(list, "Ordering Food").text == "Reserve" })
        assertEquals(200, posts("/302/cancel").single().status)

        button(list, "Small Talk at Work").performClick()
        var room: Intent? = null
        assertTrue("room opened", Host.settle(5000) { room = shadowOf(screen).nextStartedActivity; room?.action == Intent.ACTION_VIEW })
        assertTrue(room!!.dataString!!.endsWith("/meet/gc-301"))
    }

    @Test fun reservingWithoutAcceptedTerms() {
        val (_, list) = screen()
        button(list, "Ordering Food").performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)                               // disclaimer declined: nothing sent
        assertTrue(posts("/reserve").isEmpty())
        assertEquals("Reserve", button(list, "Ordering Food").text)

        button(list, "Ordering Food").performClick()                         // accepted this time
        answer(DialogInterface.BUTTON_POSITIVE)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(Host.settle(5000) { button(list, "Ordering Food").text == "Cancel" })

        // The server forgets the acceptance; the device does not ask again and the server refuses.
        Backend.stub.reset()
        // A fresh sign-in and list come from the reset stub, while the device keeps the acceptance
        // it saw before.
        val (_, again) = screen()
        button(again, "Travel Stories").performClick()
        assertTrue("refused", Host.settle(5000) { ShadowToast.getTextOfLatestToast() == "Please accept the terms and conditions first." })
        assertEquals(403, posts("/304/reserve").single().status)
        assertEquals("Reserve", button(again, "Travel Stories").text)
    }
}
