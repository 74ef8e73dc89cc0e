/*
 * Checks which campaign the message store reports as active for each trigger, with the store
 * emptied before every test. Campaigns are saved through saveInAppMessage with a time window
 * relative to now. Each test then changes them through the store's pause, disable and delete
 * calls, session resets, or image files written into the cache of the store's own context. It
 * reads the result back through activeMessages.
 */
package com.dorderia.storage

import com.dorderia.inapp.models.InAppMessage
import com.dorderia.inapp.ui.InAppClickListener
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The campaign rules of the SDK's message store: which in-app message is active for a trigger. */
@RunWith(RobolectricTestRunner::class)
class MessageStoreTest {

    /**
     * Both are getters, so every use asks getInstance again rather than holding one store.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = MessageStore.getInstance(app)
    private val hour = 3_600_000L

    @Before
    fun clearCampaigns() {
        // Deletes every saved campaign while holding the store, so no campaign from an earlier
        // test competes for a trigger.
        synchronized(store) { store.open(); store.database.delete("mkto_inapp", null, null); store.close() }
    }

    /** Saves a campaign as Dorderia does with what the server sent. */
    private fun save(id: String, trigger: String = "AppOpen", layout: String = "LAYOUT_3", frequency: String = "ONCE",
                     from: Long = -hour, to: Long = hour, extra: JSONObject.() -> Unit = { put("header", JSONObject().put("text", "Hi")) }) {
        // from and to are offsets from now in milliseconds: the defaults give a window from an
        // hour ago to an hour ahead, while from = hour, to = 2 * hour gives a window that has not
        // begun.
        val now = System.currentTimeMillis()
        val json = JSONObject().put("campaignId", id).put("trigger", trigger).put("layoutType", layout).put("frequency", frequency).apply(extra)
        store.saveInAppMessage(json.toString(), id, trigger, (now + from).toString(), (now + to).toString(), frequency)
    }

    /**
     * Null when no message is active for the trigger.
     */
    private fun active(trigger: String = "AppOpen") = store.activeMessages[trigger]?.campaignId

    /** The image downloaded into the cache of the context the store builds its messages with. */
    private fun cache(url: String) = InAppMessage.cacheFile(ReflectionHelpers.getField<Context>(store, "context"), url).apply { parentFile!!.mkdirs(); writeText("png") }

    @Test
    fun eachTriggerGetsItsNewestCampaignInsideItsWindow() {
        save("c1")
        // Same window as c1 but saved later, so it is chosen over c1.
        save("c2")
        save("later", from = hour, to = 2 * hour)
        save("ended", trigger = "LessonDone", from = -2 * hour, to = -hour)
        save("buy", trigger = "Purchase")
        assertEquals("c2", active())
        assertEquals("buy", active("Purchase"))
        assertNull(active("LessonDone"))
    }

    @Test
    fun pausedDisabledAndDeletedCampaignsAreNotActive() {
        save("c1", frequency = "ONCE_PER_SESSION")
        store.pauseCampaign("c1")
        assertNull(active())
        save("c1", frequency = "ONCE_PER_SESSION")
        assertEquals("saving again enables it", "c1", active())

        store.disableCampaign("c1")
        assertNull(active())
        InAppClickListener.resetSessionMessages(app)
        assertEquals("a new session enables it again", "c1", active())

        save("c2", frequency = "ONCE_PER_SESSION_UNTIL_ACTION")
        store.markCampaignDeleted("c2")
        InAppClickListener.resetSessionMessages(app)
        assertEquals("a deleted one stays off", "c1", active())

        store.deleteCampaign("c1")
        assertNull(active())
    }

    @Test
    fun messagesNeedTheirTextAndCachedImages() {
        // An empty block saves no header at all.
        save("no-header") { }
        assertNull(active())
        save("header-image") { put("header", JSONObject().put("imageUrl", "http://img/h.png")) }
        assertNull("image not downloaded yet", active())
        cache("http://img/h.png")
        assertEquals("header-image", active())

        save("content", layout = "LAYOUT_4") { put("content", JSONObject().put("imageUrl", "http://img/c.png")) }
        // The uncached content image keeps header-image off as well: only the newest campaign for
        // the trigger is considered.
        assertNull("the newest one decides", active())
        cache("http://img/c.png")
        assertEquals("content", active())

        save("icon", layout = "LAYOUT_4") {
            put("content", JSONObject().put("imageUrl", "http://img/c.png"))
            put("primaryButton", JSONObject().put("text", "Go").put("iconUrl", "http://img/i.png"))
        }
        assertNull("a named icon must be downloaded too", active())
        cache("http://img/i.png")
        assertEquals("icon", active())
    }
}
