/*
 * Tests the Realm cache behind DataHelper and ResourceHelper against the backend stub. It covers
 * track summaries, the unit each summary points to with its lesson and resource, audio rows tied
 * to a resource, and practice resources the user saves. Each test signs in on a fresh store and
 * loads data through the helpers' Single results. It then changes the stub or the network and
 * checks which rows remain. await turns a Single into a value by waiting with settle, and network
 * drives the app's connectivity callbacks so the helpers see offline and online states.
 */
package com.fennotra.news.core

import android.net.ConnectivityManager
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.datalayer.CacheJobService
import com.fennotra.news.datalayer.CachedVoxyResource
import com.fennotra.news.datalayer.DataHelper
import com.fennotra.news.datalayer.RLesson
import com.fennotra.news.datalayer.RTrack
import com.fennotra.news.datalayer.RTrackSummary
import com.fennotra.news.datalayer.ResourceHelper
import com.fennotra.news.datalayer.StringAudio
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.model.TrackSummary
import io.reactivex.Single
import io.realm.Realm
import io.realm.RealmObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DataHelper and ResourceHelper on the Realm stand-in, fed by the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class DataHelperCacheTest {

    /**
     * These are read each time, so they follow the current test's app.
     */
    private val app get() = Core.app
    private val data get() = app.dataHelper
    private val realm get() = app.realm

    @Before fun setUp() { Core.fresh(); Core.signIn() }
    /**
     * The network is brought back online first, so a test that went offline does not leave a lost
     * network behind.
     */
    @After fun tearDown() { network(true); Core.restore() }

    private fun <T> await(single: Single<T>): T {
        var result: T? = null
        var error: Throwable? = null
        // The answer may arrive on another thread, so settle waits until either callback has run.
        single.subscribe({ result = it }, { error = it })
        assertTrue("answered", Host.settle { result != null || error != null })
        // An error is rethrown so the test fails with the real cause; a value is returned only on
        // success.
        error?.let { throw it }
        return result!!
    }

    /** The host's network comes and goes: the app hears it through its network callback. */
    private fun network(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Every network the shadow knows is reported to every registered callback as available or
        // lost.
        cm.allNetworks.forEach { n -> shadowOf(cm).networkCallbacks.forEach { if (online) it.onAvailable(n) else it.onLost(n) } }
    }

    /**
     * The set of ids of all stored rows of one type.
     */
    private fun <T : RealmObject> ids(type: Class<T>, id: (T) -> String) = realm.where(type).findAll().map(id).toSet()
    private fun summaries() = await(data.trackSummary)
    private fun lessonIdOf(s: TrackSummary) = s.currentResource!!.id

    @Test
    fun summariesAreKeptOnlineAndServedFromTheStoreOffline() {
        // The first load is online and stores one summary row per summary returned.
        val online = summaries()
        assertEquals(listOf("101", "102"), online.map { it.goalId })
        assertEquals(online.map { it.id }.toSet(), ids(RTrackSummary::class.java) { it.id })

        // Offline, the same ids and current lessons come from the store, and no /tracks request is
        // logged after the log was cleared.
        network(false)
        Backend.stub.clearRequests()
        val offline = summaries()
        assertEquals(online.map { it.id to lessonIdOf(it) }.toSet(), offline.map { it.id to lessonIdOf(it) }.toSet())
        assertTrue("no request offline", Backend.stub.requests().none { it.path.startsWith("/tracks") })
    }

    @Test
    fun loadingAUnitStoresItsLessonAndResourceOnce() {
        val s = summaries().first()
        // getTrack stores the unit, links it from its summary row, and stores the current lesson
        // and a resource that belongs to the track and is not practice.
        val track = await(data.getTrack(s))
        assertEquals(lessonIdOf(s), track.currentLesson!!.id)
        assertEquals(s.id, realm.where(RTrackSummary::class.java).equalTo("id", s.id).findFirst()!!.track!!.id)
        val res = data.getResource(lessonIdOf(s))!!
        assertEquals(s.id, res.trackId)
        assertFalse(res.isPractice)
        assertNotNull(data.getLesson(lessonIdOf(s)))

        // A second load of the same summary is answered without any /track/ request.
        Backend.stub.clearRequests()
        assertEquals(track.id, await(data.getTrack(s)).id)
        assertTrue("served from the store", Backend.stub.requests().none { it.path.startsWith("/track/") })
    }

    @Test
    fun changedSummaryDropsItsUnitButAnUnchangedOneKeepsIt() {
        val (first, second) = summaries()
        await(data.getTrack(first)); await(data.getTrack(second))
        // progress in the first unit changes its summary on the server
        val done = Core.result(lessonIdOf(first), 0, first.id)
        assertEquals(200, Interactors.client.sendActivityComplete(done).execute().code())

        // Reloading summaries drops the first unit, its lesson, its resource and the audio only it
        // used; the second unit keeps all of these, and its summary still links to its track.
        summaries()
        assertEquals(setOf(second.id), ids(RTrack::class.java) { it.id })
        assertEquals(setOf(lessonIdOf(second)), ids(RLesson::class.java) { it.id })
        assertNull(data.getResource(lessonIdOf(first)))
        assertEquals(second.id, realm.where(RTrackSummary::class.java).equalTo("id", second.id).findFirst()!!.track?.id)
        assertFalse("audio only the dropped lesson used is gone",
            realm.where(StringAudio::class.java).findAll().any { it.resIds.contains(lessonIdOf(first)) })
    }

    @Test
    fun swappingAUnitDropsItsOldResourceButKeepsSavedPractice() {
        val s = summaries().first()
        await(data.getTrack(s))
        val practice = Interactors.client.getPracticeResource("x-hotel-talk").blockingFirst().resource!!
        // A practice resource is saved through ResourceHelper, and the wait ends once its lesson
        // row exists.
        ResourceHelper(practice).cacheIt()
        assertTrue(Host.settle { data.getLesson(practice.id) != null })

        // The swap gives a summary with a different current lesson; the old resource and every
        // stored track are removed, but the saved practice resource remains.
        val swapped = await(data.swapTrackSummary(s.id))
        assertTrue(lessonIdOf(swapped) != lessonIdOf(s))
        assertNull(data.getResource(lessonIdOf(s)))
        assertTrue(ids(RTrack::class.java) { it.id }.isEmpty())
        assertNotNull(data.getResource(practice.id))

        // A new DataHelper is built as at app start; afterwards the practice resource is still
        // present and exactly two summary rows are stored.
        DataHelper()  // as at the next start: nothing left to prune
        assertNotNull(data.getResource(practice.id))
        assertEquals(setOf(s.id, summaries().last().id), ids(RTrackSummary::class.java) { it.id })
    }

    @Test
    fun savingForPracticeFollowsTheStoredRowAndDeletingLeavesItPartCached() {
        val resource = Interactors.client.getPracticeResource("x-hotel-talk").blockingFirst().resource!!
        val helper = ResourceHelper(resource)
        val seen = mutableListOf<Int>()
        // Collects every loading state the helper emits; it starts at 2.
        helper.subscribeOnLoading.subscribe { seen += it }
        assertEquals("not saved", 2, helper.loadingState)

        helper.cacheIt()
        assertEquals(1, helper.loadingState)
        // cacheIt marks the stored row as practice, and the saved-tab query lists it once settle
        // sees it there.
        assertTrue(realm.where(CachedVoxyResource::class.java).equalTo("id", resource.id).findFirst()!!.isPractice)
        assertTrue("listed in the saved tab", Host.settle { await(data.getPracticeResources("").firstOrError()).any { it.id == resource.id } })

        // The download is run directly and must return true.
        assertTrue(CacheJobService.download(app, resource.id))
        assertEquals(0, helper.loadingState)

        helper.deleteIt()
        assertEquals(3, helper.loadingState)
        // distinct removes repeated emissions, so only the order of changes after the first state
        // is checked: 1, 0, 3.
        assertEquals(listOf(1, 0, 3), seen.distinct())
        // deleteIt removes every audio row tied to the resource and takes the resource off the
        // saved tab.
        assertTrue(realm.where(StringAudio::class.java).findAll().none { it.resIds.contains(resource.id) })
        assertTrue("gone from the saved tab", await(data.getPracticeResources("").firstOrError()).none { it.id == resource.id })
        helper.unsubscribe()
    }

}
