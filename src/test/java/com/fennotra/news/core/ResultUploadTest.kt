/*
 * Covers how cached activity results reach the backend stub. Recording a result stores an
 * ActivityCompleteInfoCache row and asks for a sync. UserExperienceServiceNow uploads while
 * online, and UserExperienceService does so as a scheduled job after an offline recording. Tests
 * run the requested service by hand, then compare upload statuses, the cached rows with their fail
 * counters, and the summary notification with id 11. Results are uploaded grouped by resource; a
 * 409 conflict stays cached until its fourth run and is then dropped, while a 400 failure stays.
 */
package com.fennotra.news.core

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.os.PersistableBundle
import com.fennotra.news.Backend
import com.fennotra.news.Host
import com.fennotra.news.R
import com.fennotra.news.datalayer.UserExperienceService
import com.fennotra.news.datalayer.UserExperienceServiceNow
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.model.ActivityCompleteInfoCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The upload of cached activity results by UserExperienceServiceNow (online) and UserExperienceService (job). */
@RunWith(RobolectricTestRunner::class)
class ResultUploadTest {

    private val app get() = Core.app
    /**
     * The shadow of the system notification manager, read fresh for each use.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() { Core.fresh(); Core.signIn() }
    /**
     * The network is brought back online first, so the next test does not start offline.
     */
    @After fun tearDown() { network(true); Core.restore() }

    private fun network(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.forEach { n -> shadowOf(cm).networkCallbacks.forEach { if (online) it.onAvailable(n) else it.onLost(n) } }
    }

    /** A finished activity, recorded as ActivitySequenceActivity does it (each at its own moment). */
    private fun record(resourceId: String, offset: Int) {
        // The short pause gives each recorded row its own time, and cached() relies on that for
        // its order.
        app.dataHelper.sendActivityComplete(Core.result(resourceId, offset), app)
        Host.settle(20)
    }

    /**
     * Cached rows, oldest first.
     */
    private fun cached() = app.realm.where(ActivityCompleteInfoCache::class.java).findAll().sort("time").toList()
    /**
     * HTTP statuses of every /activity/complete request, in the order the stub received them.
     */
    private fun uploads() = Backend.stub.requests().filter { it.path == "/activity/complete" }.map { it.status }

    /** The host starts the service the app asked for and it runs until it stops itself. */
    private fun runStartedService() {
        // generateSequence drains the whole started-service queue and keeps only the last intent;
        // last fails the test if none was started.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals(UserExperienceServiceNow::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(UserExperienceServiceNow::class.java, intent).create().startCommand(0, 1).get()
        // The wait ends when the service calls stopSelf.
        assertTrue("service finished", Host.settle { shadowOf(service).isStoppedBySelf })
    }

    /**
     * The expanded text lines of the notification; !! fails the test if there are none.
     */
    private fun lines(n: Notification) = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }

    @Test
    fun onlineResultIsUploadedAndClearedQuietly() {
        // One 200 empties the cache, posts no notification, and adds one entry to the stub's
        // explore record for that resource.
        record("x-hotel-talk", 0)
        runStartedService()
        assertEquals(listOf(200), uploads())
        assertTrue(cached().isEmpty())
        assertEquals("one success needs no notification", 0, notifications.allNotifications.size)
        assertEquals(1, Backend.stub.userState(Core.email).getAsJsonObject("explore").getAsJsonObject("x-hotel-talk").getAsJsonArray("activities").size())
    }

    /** A sync asked for while one runs waits for it: the result is sent once and nothing failed. */
    @Test
    fun syncAskedForWhileOneRunsWaitsForIt() {
        record("x-hotel-talk", 0)
        val intent = generateSequence { shadowOf(app).nextStartedService }.last()
        // Two start commands reach the same instance, the second with start id 2, while the first
        // sync is still running.
        Robolectric.buildService(UserExperienceServiceNow::class.java, intent).create().startCommand(0, 1).startCommand(0, 2)
        assertTrue("cache sent", Host.settle { cached().isEmpty() })
        // The extra second gives any second upload time to appear; only one 200 may be logged.
        Host.settle(1000)
        assertEquals(listOf(200), uploads())
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun conflictsAreRetriedThenDroppedAfterThreeButOtherFailuresStay() {
        // Sent directly first, so recording the same result next conflicts with 409.
        assertEquals(200, Interactors.client.sendActivityComplete(Core.result("x-hotel-talk", 0)).execute().code())
        record("x-hotel-talk", 0)      // already on the server: 409
        record("x-market-words", 3)    // no such activity: 400
        for (run in 1..3) {
            // From the second run on, the sync is requested again, because the service stopped
            // after each run.
            if (run > 1) UserExperienceServiceNow.synchronize(app)
            runStartedService()
            // On each run the conflict's failCounter rises by one (1, 2, 3), while the 400 row
            // stays at 0.
            assertEquals(listOf(run, 0), cached().map { it.failCounter })
            val n = notifications.getNotification(11)!!
            assertEquals(app.getString(R.string.synch_failed), n.extras.getString(Notification.EXTRA_TITLE))
            // Both rows fail on each of these three runs.
            assertEquals(listOf("Success: 0", "Failed: 2"), lines(n))
        }
        UserExperienceServiceNow.synchronize(app)
        runStartedService()
        // On the fourth run the conflict, which has already failed three times, is removed and
        // counted as a success, leaving only the 400 row.
        assertEquals("the conflict is dropped as synchronized", listOf("x-market-words"), cached().map { it.resId })
        assertEquals(listOf("Success: 1", "Failed: 1"), lines(notifications.getNotification(11)!!))
    }

    @Test
    fun nowAndJobGroupByResourceSoALaterSuccessSettlesEarlierFailures() {
        uploadMixedResults { runStartedService() }
    }

    @Test
    fun offlineResultsWaitForTheJobWhichGroupsTheSameWay() {
        // Offline, recording schedules a single job of type SYNC.
        network(false)
        uploadMixedResults {
            val scheduler = app.getSystemService(JobScheduler::class.java)
            // single fails the test unless exactly one job is pending.
            val job = scheduler.allPendingJobs.single()
            assertEquals(UserExperienceService.SYNC, job.extras.getInt("type"))
            // The network comes back before the job runs; onStartJob returning true means the work
            // goes on after the call, so settle waits for jobFinished.
            network(true)
            val service = Robolectric.buildService(UserExperienceService::class.java).create().get()
            assertTrue(service.onStartJob(jobParameters(job.id, job.extras)))
            assertTrue("job finished", Host.settle { shadowOf(service).isJobFinished })
        }
        // No service start remains in the queue after the job path.
        assertNull(shadowOf(app).nextStartedService)
    }

    /** Hotel: a conflict, then a success; market: a failure. Grouped: 2 synchronized, 1 failed. */
    private fun uploadMixedResults(upload: () -> Unit) {
        // The direct send makes the first hotel result already known to the server.
        assertEquals(200, Interactors.client.sendActivityComplete(Core.result("x-hotel-talk", 0)).execute().code())
        record("x-hotel-talk", 0)
        record("x-market-words", 3)
        // This result is recorded after the market one, yet it is uploaded before it.
        record("x-hotel-talk", 1)
        upload()
        // The first 200 is the direct send; then hotel 0 gets 409, hotel 1 gets 200 and market
        // gets 400, with each resource's results sent together.
        assertEquals(listOf(200, 409, 200, 400), uploads())
        val n = notifications.getNotification(11)!!
        // Both hotel results count as successes and the market result as the one failure.
        assertEquals(listOf("Success: 2", "Failed: 1"), lines(n))
        // Two rows remain afterwards: the hotel conflict with failCounter 1 and the market failure
        // with 0.
        assertEquals(listOf("x-hotel-talk" to 1, "x-market-words" to 0), cached().map { it.resId to it.failCounter })
    }

    private fun jobParameters(id: Int, extras: PersistableBundle): JobParameters {
        // The JobParameters constructor is not public API, so the one with the most parameters is
        // taken and called through reflection; !! fails the test if none exists.
        val c = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        c.isAccessible = true
        var intUsed = false
        val args = c.parameterTypes.map {
            when (it) {
                PersistableBundle::class.java -> extras
                // Only the first int parameter receives the job id; later ints get 0.
                Int::class.javaPrimitiveType -> if (!intUsed) { intUsed = true; id } else 0
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return c.newInstance(*args.toTypedArray()) as JobParameters
    }
}
