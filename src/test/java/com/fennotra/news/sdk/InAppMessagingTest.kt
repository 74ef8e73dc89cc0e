/*
 * Robolectric tests of in-app messages and push handling in the messaging SDK the app starts.
 * InAppApp is the application for each test's process: before the app's own onCreate it resets the
 * backend stub and publishes InAppApp.campaign, so the SDK finds that campaign on its first fetch.
 * InApp opens SplashActivity, polls its fragment manager for the SDK's InAppDialog and turns the
 * stub's event log into "subtype cid" strings. Tests then run sessions, act on the dialog and
 * check what is shown next and which events the server received.
 */
package com.fennotra.news.sdk

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dorderia.Dorderia
import com.dorderia.R
import com.dorderia.inapp.models.InAppMessage
import com.dorderia.inapp.ui.InAppDialog
import com.dorderia.storage.MessageStore
import com.fennotra.backend.MessagingStub
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.StubbedAppController
import com.fennotra.news.AppController
import com.fennotra.news.view.activity.SplashActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import android.app.NotificationManager
import com.fennotra.news.api.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** The SDK's account, as AppController starts it. */
internal const val MUNCHKIN = "YOUR_MUNCHKIN_ID"

/**
 * A fresh process (as StubbedAppController starts it) where the messaging server already publishes
 * [InAppApp.campaign] when the app starts (AppController then starts the SDK, which fetches it).
 */
class InAppApp : StubbedAppController() {
    /**
     * The order matters: the stub is reset before the campaign is put, and both happen before
     * super.onCreate starts the SDK that fetches it.
     */
    override fun onCreate() {
        Backend.stub.reset()
        campaign?.let { Backend.stub.messaging().putCampaign(MUNCHKIN, it) }
        super.onCreate()
    }

    companion object {
        /** The campaign published before the next start. */
        var campaign: JsonObject? = campaign("LAYOUT_1", "ONCE_PER_SESSION_UNTIL_ACTION")

        /**
         * Builds an AppOpen campaign with the given layout, frequency and id. Image URLs point at
         * the stub's media, so the header can be loaded and cached. For example,
         * campaign("LAYOUT_1", "ONCE") yields frequency "ONCE" and campaignId "cmp-7".
         */
        fun campaign(layout: String, frequency: String, id: String = "cmp-7"): JsonObject = JsonParser.parseString("""
            {"campaignId": "$id", "trigger": "AppOpen", "layoutType": "$layout", "frequency": "$frequency",
             "header": {"imageUrl": "${Backend.url}media/inapp-header.png"},
             "content": {"imageUrl": "${Backend.url}media/inapp-content.png", "text": "Ten new lessons for travellers"},
             "primaryButton": {"text": "See them", "url": "example.com/travel"}}""").asJsonObject
    }
}

/** Shared steps: open the launcher, wait for the message, the events the server got. */
internal object InApp {
    /**
     * A getter, so it always reaches the current stub's messaging part.
     */
    val messaging: MessagingStub get() = Backend.stub.messaging()

    fun launch(): ActivityController<SplashActivity> {
        // The providers are created for the application before the launcher is built.
        Host.createProviders(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(SplashActivity::class.java).setup()
    }

    /**
     * Polls for up to ms; found is refreshed on every poll. The result is null both when no dialog
     * was added and when it never got a view, which the takeIf repeats once the wait is over.
     */
    fun dialog(a: Activity, ms: Long = 5000): InAppDialog? {
        var found: InAppDialog? = null
        Host.settle(ms) { found = (a as FragmentActivity).supportFragmentManager.findFragmentByTag(InAppDialog.TAG) as InAppDialog?; found?.view != null }
        return found?.takeIf { it.view != null }
    }

    /** The in-app events the server received, as "subtype cid". */
    fun inAppEvents() = messaging.events().filter { it["event_type"].asString == "inapp" }
        .map { it["inapp"].asJsonObject.let { d -> d["subtype"].asString + " " + d["cid"].asString } }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = InAppApp::class)
class InAppMessagingTest {

    /** Later apps of the run must not fetch this class's campaigns. */
    @After
    fun unpublish() = Backend.stub.reset()

    @Test fun campaignFetchedStoredShownTappedAndReported() {
        val splash = InApp.launch().get()
        val dialog = InApp.dialog(splash)
        assertNotNull("message shown over the launcher", dialog)
        val view = dialog!!.requireView()
        assertNotNull("header image from the cache", view.findViewById<ImageView>(R.id.layout_image).drawable)
        assertEquals("Ten new lessons for travellers", view.findViewById<TextView>(R.id.layout_secondary_text).text.toString())
        val button = view.findViewById<Button>(R.id.layout_primary_button)
        assertEquals("See them", button.text.toString())
        // Exactly one shown event for this campaign has reached the server.
        assertTrue(Host.settle(5000) { InApp.inAppEvents() == listOf("shown cmp-7") })

        button.performClick()
        Host.idle()
        // A short 300 wait is enough here; null means the dialog is gone.
        assertNull("dismissed", InApp.dialog(splash, 300))
        assertTrue("tap reported", Host.settle(5000) { InApp.inAppEvents() == listOf("shown cmp-7", "tapped cmp-7") })
        // The very first event the server got is the SDK's init, carrying the account constant.
        val init = InApp.messaging.events().first()
        assertEquals("init", init["event_type"].asString)
        assertEquals(MUNCHKIN, init["munchkinId"].asString)
        // After a tap, the SDK's message store holds no active messages.
        assertTrue("acted on: not active any more", MessageStore.getInstance(splash).activeMessages.isEmpty())
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The server publishes the campaign anew with [frequency]; the SDK fetches it when its setting is written. */
    private fun publish(frequency: String) {
        InApp.messaging.putCampaign(MUNCHKIN, InAppApp.campaign("LAYOUT_1", frequency))
        Dorderia.setBaseUrl(app, Backend.url)
        // Waits until the SDK's private static inAppMessages map holds an AppOpen message with the
        // frequency just published, so the sessions that follow see the new campaign.
        assertTrue("fetched", Host.settle(5000) {
            ReflectionHelpers.getStaticField<Map<String, InAppMessage>>(Dorderia::class.java, "inAppMessages")["AppOpen"]?.frequency?.name == frequency })
    }

    /** One session: the launcher is opened, the message (if any) handled by [act], the app left. */
    private fun session(act: (InAppDialog) -> Unit = {}): Boolean {
        val launcher = InApp.launch()
        // Waits only 1500 for the dialog; null means this session showed nothing.
        val dialog = InApp.dialog(launcher.get(), 1500)
        dialog?.let { act(it); Host.idle() }
        // Pausing and stopping the launcher ends the session before the next launch.
        launcher.pause().stop()
        Host.settle(300)
        return dialog != null
    }

    @Test fun onceIsShownOnceAndPerSessionInEverySession() {
        // A ONCE campaign shows in the first session and never again. ONCE_PER_SESSION shows in
        // both sessions that follow.
        publish("ONCE")
        assertTrue(session())
        assertFalse("a ONCE message is done", session())
        publish("ONCE_PER_SESSION")
        assertTrue(session())
        assertTrue("shown again in the next session", session())
    }

    @Test fun onlyAnActionEndsAnUntilActionMessage() {
        // This test relies on InAppApp's default campaign, ONCE_PER_SESSION_UNTIL_ACTION, so it
        // publishes nothing first.
        assertTrue(session { it.requireView().findViewById<View>(R.id.layout_close_button).performClick() })
        assertTrue("closing is no action: shown next session", session { it.requireView().findViewById<View>(R.id.layout_primary_button).performClick() })
        assertFalse("acted on: not shown again", session())

        publish("EVERY_TIME")
        // Under EVERY_TIME, a tap on the primary button still leaves the message to show in the
        // next session.
        assertTrue(session { it.requireView().findViewById<View>(R.id.layout_primary_button).performClick() })
        assertTrue("tapping does not end an EVERY_TIME message", session())
    }

    /** Turning the screen starts no new session: a message closed in this session does not come back. */
    @Test fun turningTheScreenStartsNoNewSession() {
        val launcher = InApp.launch()
        InApp.dialog(launcher.get())!!.requireView().findViewById<View>(R.id.layout_close_button).performClick()
        Host.idle()
        // recreate() keeps the same process and session, so the dialog closed above must not
        // reappear on the new instance.
        assertNull(InApp.dialog(launcher.recreate().get(), 1500))
    }

    @Test fun pushTokenRegisteredAndPushMessageNotified() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A new token must reach the stub as a push event carrying that token.
        service.onNewToken("fcm-token-1")
        assertTrue("token registered", Host.settle(5000) { InApp.messaging.events().any {
            it["event_type"].asString == "push" && it["push"].asJsonObject["token"]?.asString == "fcm-token-1" } })
        // The data message's title and message fields become exactly one notification; single()
        // fails on none or several.
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").setMessageId("m1")
            .addData("title", "Your class starts soon").addData("message", "Small Talk at Work, 5 PM").build())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Your class starts soon", shadowOf(shown).contentTitle.toString())
        assertEquals("Small Talk at Work, 5 PM", shadowOf(shown).contentText.toString())
    }
}
