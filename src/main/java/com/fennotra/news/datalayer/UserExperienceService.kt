/*
 * Runs background jobs that either upload cached activity-completion records to the server or
 * discard them along with their local lesson data. The companion schedules a job carrying a type
 * extra, and onStartJob reads it to choose the upload or delete path. Uploads read every cached
 * record from Realm, group them by resource and send each group in time order on a dedicated
 * thread, counting successes and failures. After each group a foreground progress notification is
 * refreshed, and once every record is accounted for a final notification replaces it and the job
 * is finished.
 */
package com.fennotra.news.datalayer

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.PersistableBundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.crashlytics.android.Crashlytics
import com.google.android.gms.analytics.HitBuilders
import com.google.gson.Gson
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.api.ActivityCompleteException
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.mixin.notificationChannel
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.ActivityCompleteInfoCache
import com.fennotra.news.model.ExperienceJobFinished
import com.fennotra.news.model.TrackEvent

import io.realm.Realm
import io.realm.RealmList

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

class UserExperienceService : JobService() {

    val realm: Realm by lazy { Realm.getDefaultInstance() }
    /**
     * Set by each onStartJob; every jobFinished call hands it back, so the upload and delete paths
     * depend on it being set first.
     */
    private lateinit var jobParams: JobParameters

    companion object {

        /**
         * These type codes go in the job's "type" extra and in the final notification's
         * broadcasts; PASS is used only there.
         */
        const val SYNC = 1
        const val PASS = 2
        const val DELETE = 3

        fun synchronize(context: Context) {
            startJob(context, SYNC)
        }

        fun delete(context: Context) {
            startJob(context, DELETE)
        }

        private fun startJob(context: Context, type: Int) {
            // Every job uses id 0, so scheduling a new one replaces any pending job of this
            // service; any network connection satisfies it.
            val builder = JobInfo.Builder(0, ComponentName(context, UserExperienceService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

            val extras = PersistableBundle()
            extras.putInt("type", type)
            builder.setExtras(extras)

            val jobScheduler = context.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(builder.build())
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    /**
     * Returning true means the job stays open until jobFinished is called. A missing or unknown
     * type reads as 0, starts nothing and leaves the job open.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        jobParams = params
        when (params.extras.getInt("type", 0)) {
            SYNC -> sendCachedActivitiesComplete()
            DELETE -> deleteCompletedActivities()
        }
        return true
    }

    /**
     * Returning false asks the scheduler not to reschedule a job stopped early.
     */
    override fun onStopJob(p0: JobParameters?): Boolean {
        RxBus.post(ExperienceJobFinished())
        return false
    }

    private fun sendCachedActivitiesComplete() {
        // A single dedicated thread runs the uploads one after another, so records are sent
        // strictly in order.
        GlobalScope.launch(newSingleThreadContext("serverRequestThread")) {
            // copyFromRealm detaches the records so they stay readable after this Realm instance
            // closes.
            val cache = Realm.getDefaultInstance().use { realm ->
                val where = realm.where(ActivityCompleteInfoCache::class.java).findAll().sort("time")
                realm.copyFromRealm(where)
            }
            val count = cache.size
            if (count == 0) {
                stopSelf()
                jobFinished(jobParams, false)
            }
            // mutableMapOf keeps insertion order and each list keeps the time sort. Example:
            // records A1, B1, A2 in time order give groups A: [A1, A2] then B: [B1].
            val resMap = mutableMapOf<String?, MutableList<ActivityCompleteInfoCache>>()
            cache.forEach { resMap.getOrPut(it.resId) { mutableListOf() }.add(it) }
            // first: synchronized count, second: failed count
            var currentPair = Pair(0, 0)
            resMap.values.forEach {
                Log.e("service", "each: ${it.size}")
                // Each group starts from (0, 0), and its result is added to the running totals
                // before the notification is refreshed.
                val result = sendCachedActivitiesCompleteLoop(it, Pair(0, 0))
                currentPair = Pair(currentPair.first + result.first, currentPair.second + result.second)
                updateNotification(count, currentPair.first, currentPair.second)
            }
        }
    }

    /**
     * Sends the head record, awaits it, then recurses on the rest. A success moves the group's
     * earlier failures into the synchronized count and resets failures to zero; a failure only
     * raises the failure count. Example: fail, fail, success gives (0,1), (0,2), (3,0).
     */
    private tailrec suspend fun sendCachedActivitiesCompleteLoop(data: List<ActivityCompleteInfoCache>, pair: Pair<Int, Int>): Pair<Int, Int> {
        return if (data.isEmpty()) {
            pair
        } else {
            val info = data.first()
            val send = sendActivityComplete(info).await()
            val newPair = if (send) Pair(pair.first + 1 + pair.second, 0) else Pair(pair.first, pair.second + 1)
            sendCachedActivitiesCompleteLoop(data.drop(1), newPair)
        }
    }

    /**
     * Maps the server result. True deletes the cached record and may clear lesson data, and false
     * leaves the record untouched. Null (a 409) raises its failCounter, but once the stored
     * counter is above 2 the record is dropped and reported as sent. Example: a record with
     * failCounter 3 that gets a 409 is deleted and returns true.
     */
    private suspend fun sendActivityComplete(data: ActivityCompleteInfoCache): Deferred<Boolean> = GlobalScope.async {
        val dataObject = Gson().fromJson(data.data, ActivityCompleteInfo::class.java)
        when (withContext(Interactors.iCoroutine.default) { sendActivityComplete(dataObject) }) {
            true -> {
                clearCompletedActivityInfo(dataObject.resourceId, dataObject.activityOffset)
                deleteActivityCompleteInfo(data.time)
                true
            }
            false -> false
            null -> {
                if (data.failCounter > 2) {
                    clearCompletedActivityInfo(dataObject.resourceId, dataObject.activityOffset)
                    deleteActivityCompleteInfo(data.time)
                    true
                } else {
                    addFailedCount(data.time)
                    false
                }
            }
        }
    }

    /**
     * Makes a blocking call and reports any non-success code to analytics. Returns null for 409,
     * the success flag for other codes, and false if the call throws.
     */
    private fun sendActivityComplete(data: ActivityCompleteInfo): Boolean? {
        return try {
            val response = Interactors.client.sendActivityComplete(data).execute()
            if (!response.isSuccessful) sendAnalytics(response.code())
            if (response.code() == 409) null else response.isSuccessful
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Acts only for a completed lesson whose offset is its last sequence index, for example offset
     * 4 in a sequence of 5. A practice lesson has its activities emptied, and any other lesson
     * posts a track summary reload. isValid is checked again after the transaction.
     */
    private fun clearCompletedActivityInfo(resId: String?, activityOffset: Int?) {
        val realm = Realm.getDefaultInstance()
        val rLesson = realm.where(RLesson::class.java).equalTo("id", resId).findFirst()
        if (rLesson != null && rLesson.isComplete) {
            val lastSequenceIndex = rLesson.activitySequence.size - 1
            if (activityOffset != null && lastSequenceIndex == activityOffset) {
                realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm?) {
                        if (rLesson.isValid && rLesson.isComplete && rLesson.resource!!.isPractice)                      // practice lessons drop their activities
                            rLesson.activities = RealmList()
                    }
                })
                if (rLesson.isValid && rLesson.isComplete && !rLesson.resource!!.isPractice)
                    BusProvider.post(TrackEvent.ReloadTrackSummaryEvent())
            }
        }
        realm.close()
    }

    /**
     * Records are looked up by their time string, and a record that no longer exists is skipped.
     */
    private fun deleteActivityCompleteInfo(cacheId: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                it.where(ActivityCompleteInfoCache::class.java).equalTo("time", cacheId).findFirst()?.deleteFromRealm()
            }
        }
    }

    /**
     * This counter decides when a record that keeps getting 409 is given up.
     */
    private fun addFailedCount(cacheId: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                val info = it.where(ActivityCompleteInfoCache::class.java).equalTo("time", cacheId).findFirst()
                if (info != null) info.failCounter += 1
            }
        }
    }

    /**
     * count is the total number of records. A single record sent successfully finishes with no
     * notification. While count exceeds the sent plus failed totals, the service stays in the
     * foreground with a progress bar. Example: count 10, 4 sent and 1 failed shows Work 5 and
     * progress 5 of 10. Otherwise a final notification with id 11 replaces it and the job
     * finishes.
     */
    private fun updateNotification(count: Int, successed: Int, failed: Int) {
        if (count == 1 && successed == 1) {
            stopSelf()
            jobFinished(jobParams, false)
            return
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this, "Synchronizing")
        builder.setSmallIcon(R.drawable.uploading)
        builder.setContentIntent(PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.appicon))
        val sum = successed + failed
        if (count > sum) {
            builder.setContentTitle("Synchronizing")
            builder.setStyle(NotificationCompat.InboxStyle()
                    .addLine("Work: ${count - successed - failed}")
                    .addLine("Success: $successed")
                    .addLine("Failed: $failed"))
            builder.setProgress(count, sum, false)
            notificationManager.notificationChannel("Synchronizing")
            startForeground(11, builder.build())
        } else {
            notificationManager.notificationChannel("Synchronizing", importance = NotificationManager.IMPORTANCE_HIGH)
            if (failed == 0) {
                builder.setContentTitle("Successfully synchronized $successed activities")
                builder.setContentText("You can continue your studies")
            } else {
                builder.setContentTitle(getString(R.string.synch_failed))
                builder.setStyle(NotificationCompat.InboxStyle()
                        .addLine("Success: $successed")
                        .addLine("Failed: $failed"))
                // Each action broadcasts to NotificationReceiver with notification id 11 and a
                // type code, and the distinct request codes 0, 1 and 2 keep the three
                // PendingIntents apart.
                val passIntent = Intent(this, NotificationReceiver::class.java).putExtra("notificationId", 11).putExtra("type", PASS)
                val retryIntent = Intent(this, NotificationReceiver::class.java).putExtra("notificationId", 11).putExtra("type", SYNC)
                val deleteIntent = Intent(this, NotificationReceiver::class.java).putExtra("notificationId", 11).putExtra("type", DELETE)
                builder.addAction(0, "retry", PendingIntent.getBroadcast(this, 0, retryIntent, 0))
                builder.addAction(0, "pass", PendingIntent.getBroadcast(this, 1, passIntent, 0))
                builder.addAction(0, "delete", PendingIntent.getBroadcast(this, 2, deleteIntent, 0))
            }
            stopForeground(true)
            notificationManager.notify(11, builder.build())
            jobFinished(jobParams, false)
        }
    }

    /**
     * Runs synchronously on the lazy realm. It deletes the resource and lesson for each distinct
     * resId in the cache, prunes tracks through DataHelper, then removes every cached record.
     */
    private fun deleteCompletedActivities() {
        val cache = realm.where(ActivityCompleteInfoCache::class.java).findAll().sort("time")
        val resIds = cache.map { it.resId }.toSet()
        val helper = DataHelper()
        resIds.forEach { helper.deleteResourceAndLesson(it!!) }
        helper.deleteNotActualTrack()
        realm.executeTransaction { cache.deleteAllFromRealm() }
        stopSelf()
        jobFinished(jobParams, false)
    }

    /**
     * The HTTP code becomes the event value and the message of a non-fatal Crashlytics report.
     */
    private fun sendAnalytics(error: Int) {
        val tracker = AppController.get().tracker
        tracker.send(HitBuilders.EventBuilder()
                .setCategory("User experience")
                .setAction("data synchronized")
                .setLabel("failed")
                .setValue(error.toLong()).build())
        Crashlytics.logException(ActivityCompleteException(error.toString()))
    }

}
