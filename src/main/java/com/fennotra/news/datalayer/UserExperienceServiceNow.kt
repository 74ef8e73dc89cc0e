/*
 * Uploads activity-completion records cached in Realm to the server and reports progress in a
 * notification. Each start runs a coroutine that holds a process-wide mutex, reads the cache
 * sorted by time, groups it by resource and sends each group's records one after another, awaiting
 * each upload. The result of each upload decides whether the cached record is deleted, its fail
 * counter raised, or kept for a later sync, and lessons that finished are cleaned up. The
 * notification is refreshed after each group; once every record is counted the service posts
 * ExperienceJobFinished and stops itself.
 */
package com.fennotra.news.datalayer

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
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

import java.io.IOException

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class UserExperienceServiceNow : Service() {

 lateinit var realm: Realm

 override fun onBind(intent: Intent): Nothing? {
  return null
 }


 /**
  * When the system restarts a START_STICKY service it can deliver a null intent, and that start
  * runs no sync.
  */
 override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
  if (intent != null) {
    sendCachedActivitiesComplete()
  }
  return START_STICKY
 }

 private fun sendCachedActivitiesComplete() {
  GlobalScope.launch(newSingleThreadContext("serverRequestThread")) {
   // One sync runs at a time, so a later one reads the cache only after the earlier one has
   // sent it.
   syncLock.withLock {
    // The records are copied out with copyFromRealm so they can still be read after use closes
    // this Realm instance.
    val data = Realm.getDefaultInstance().use { realm ->
     val list = realm.where(ActivityCompleteInfoCache::class.java).findAll().sort("time").let {
      realm.copyFromRealm(it!!)
     }
     // With an empty cache, every complete lesson is cleaned up and the service stops; the empty
     // list then yields no groups, so no notification is shown.
     if (list.size == 0) {
      realm.where(RLesson::class.java).findAll().let {
       realm.copyFromRealm(it!!)
      }.filter { it.isComplete }.map { it.id }.forEach {
       clearCompletedActivityInfo(it)
      }
      stopSelf()
     }
     list
    }
    var successed = 0
    var failed = 0
    // groupBy keeps the time order inside each group, so each resource's records are sent oldest
    // first.
    data.groupBy { it.resId }.values.forEach { group ->
     Log.e("service", "each: ${group.size}")
     sendCachedActivitiesCompleteLoop(group, 0 to 0).let { p ->
      successed += p.first
      failed += p.second
      updateNotification(data.size, successed, failed)
     }
    }
   }
  }
 }

 /**
  * The pair holds (successes, failures) for one group. For example, results fail, fail, success
  * give (0,1), (0,2) and then (3,0); a later failure gives (3,1).
  */
 private tailrec suspend fun sendCachedActivitiesCompleteLoop(list: List<ActivityCompleteInfoCache>,
                                                              count: Pair<Int, Int>): Pair<Int, Int> {
  if (!list.isEmpty()) {
   val result = sendActivityCompleteAsync(list[0]).await()
   val successCount = if (result) {
    // a success also counts the failures before it in this group as synchronized
    count.first + 1 + count.second to 0
   } else {
    count.first to count.second + 1
   }
   return sendCachedActivitiesCompleteLoop(list.drop(1), successCount)
  }
  return count
 }

 /**
  * The HTTP call runs on Interactors.iCoroutine.default. true deletes the cached record, and false
  * keeps it unchanged for a later sync. A 409 (null) raises the fail counter until failCounter is
  * above 2, and then the record is dropped as if it had succeeded.
  */
 suspend fun sendActivityCompleteAsync(it: ActivityCompleteInfoCache): Deferred<Boolean> = GlobalScope.async {
  val complete = Gson().fromJson(it.data, ActivityCompleteInfo::class.java)
  when (withContext(Interactors.iCoroutine.default) {
   sendActivityComplete(complete)
  }) {
   true -> {
    clearCompletedActivityInfo(complete.resourceId);deleteActivityCompleteInfo(it.time);true
   }
   false -> {
    false
   }
   null -> {
    if (it.failCounter > 2) {

     clearCompletedActivityInfo(complete.resourceId);deleteActivityCompleteInfo(
      it.time);true
    } else {
     addFailedCount(it.time);false
    }
   }
  }
 }

 /**
  * Returns null only for HTTP 409, false for any other failed response or an IOException, and true
  * on success. Every failed response, 409 included, is reported to analytics.
  */
 private fun sendActivityComplete(complete: ActivityCompleteInfo): Boolean? {
  return try {
   val response = Interactors.client.sendActivityComplete(complete).execute()
   if (!response.isSuccessful) {
    sendAnalytics(response.code())
   }
   if (response.code() == 409) {
    null
   } else {
    response.isSuccessful
   }
  } catch (e: IOException) {
   false
  }
 }

 /**
  * runCatching discards any error here, including a missing resource on the !! calls. Because use
  * is inline, the early returns leave the whole function and still close the Realm instance.
  */
 fun clearCompletedActivityInfo(resId: String?) {
  runCatching {
   (Realm.getDefaultInstance()).use { realm ->
    var lesson = realm.where(RLesson::class.java)
     .equalTo("id", resId)
     .findFirst() ?: return
    if (!lesson.isComplete) return
    realm.executeTransaction {
     // Only practice lessons have their activities emptied. Non-practice lessons instead post a
     // track-summary reload once the transaction ends.
     if (lesson.isComplete && lesson.resource!!.isPractice) {
      lesson.activities = RealmList()
     }
    }
    if (lesson.isComplete && !lesson.resource!!.isPractice)
     BusProvider.post(TrackEvent.ReloadTrackSummaryEvent())
   }
  }
 }

 /**
  * The record's time string serves as its key, and all records with a matching time are deleted.
  */
 fun deleteActivityCompleteInfo(cacheId: String) {
  Realm.getDefaultInstance().use {
   it.executeTransaction { realm ->
    realm.where(ActivityCompleteInfoCache::class.java)
     .equalTo("time", cacheId)
     .findAll()
     .deleteAllFromRealm()
   }
  }
 }

 /**
  * Only the first matching record is incremented, and a record that is already gone is ignored.
  */
 fun addFailedCount(cacheId: String) {
  Realm.getDefaultInstance().use {
   it.executeTransaction { realm ->
    realm.where(ActivityCompleteInfoCache::class.java)
     .equalTo("time", cacheId)
     .findFirst()
     ?.let { cache -> cache.failCounter = cache.failCounter + 1 }
   }
  }
 }

 /**
  * When a sync had one record and it succeeded, the service stops with no notification.
  */
 private fun updateNotification(size: Int, successCount: Int, failedCount: Int) {

  if (size == 1 && successCount == 1) {
   RxBus.post(ExperienceJobFinished())
   stopSelf()
   return
  }

  val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  val builder = NotificationCompat.Builder(this, "Synchronizing")
  builder.setSmallIcon(R.drawable.uploading)
  val resultIntent = Intent()
  val resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE)
  builder.setContentIntent(resultPendingIntent)
  val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.appicon)
  builder.setLargeIcon(largeIcon)
  // For example, size 4 with 1 success and 1 failure shows "Work: 2" and a progress bar at 2 of 4,
  // and the service stays in the foreground under id 11.
  if (size > successCount + failedCount) {

   builder.setContentTitle("Synchronizing")
   builder.setStyle(NotificationCompat.InboxStyle()
    .addLine("Work: ${(size - successCount - failedCount)}")
    .addLine("Success: $successCount")
    .addLine("Failed: $failedCount"))
   builder.setProgress(size, successCount + failedCount, false)
   notificationManager.notificationChannel("Synchronizing")
   startForeground(11, builder.build())

  } else {
   notificationManager.notificationChannel("Synchronizing")

   if (failedCount == 0) {
    builder.setContentTitle("Successfully synchronized $successCount activities")
    builder.setContentText("You can continue your studies")
   } else {
    builder.setContentTitle(getString(R.string.synch_failed))
    builder.setStyle(NotificationCompat.InboxStyle()
     .addLine("Success: $successCount")
     .addLine("Failed: $failedCount"))
    // The three intents differ only in their extras, which PendingIntent matching ignores, so the
    // request codes 0, 1 and 2 keep them distinct.
    val retry = Intent(this, NotificationReceiver::class.java)
    retry.putExtra("notificationId", 11)
    retry.putExtra("type", UserExperienceService.SYNC)
    val pass = Intent(this, NotificationReceiver::class.java)
    pass.putExtra("notificationId", 11)
    pass.putExtra("type", UserExperienceService.PASS)
    val delete = Intent(this, NotificationReceiver::class.java)
    delete.putExtra("notificationId", 11)
    delete.putExtra("type", UserExperienceService.DELETE)
    builder.addAction(0, "retry", PendingIntent
     .getBroadcast(this, 0, retry, 0))
    builder.addAction(0, "pass", PendingIntent
     .getBroadcast(this, 1, pass, 0))
    builder.addAction(0, "delete", PendingIntent
     .getBroadcast(this, 2, delete, 0))
   }
   // Leaving the foreground removes the progress notification, and the final summary is then
   // posted under the same id 11.
   stopForeground(true)
   notificationManager.notify(11, builder.build())
   RxBus.post(ExperienceJobFinished())
   stopSelf()
  }
 }

 /**
  * The HTTP status code is sent as the event value and is also logged to Crashlytics as an
  * exception message.
  */
 private fun sendAnalytics(error: Int) {
  AppController.get().tracker.send(HitBuilders.EventBuilder()
   .setCategory("User experience").setAction("data synchronized").setLabel("failed")
   .setValue(error).build()
  )
  Crashlytics.logException(ActivityCompleteException(error.toString()))
 }

 companion object {
  const val SYNC = 1
  /**
   * The mutex lives in the companion, so syncs from every start of this service in the process run
   * one after another.
   */
  private val syncLock = Mutex()

  fun synchronize(context: Context): ComponentName? {
   return context.startService(Intent(context, UserExperienceServiceNow::class.java))
  }

 }

}
