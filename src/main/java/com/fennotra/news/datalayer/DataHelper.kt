/*
 * Keeps a local Realm cache of track summaries, tracks, achievement tests and practice lessons in
 * step with the network client, and deletes cached rows and media files that nothing refers to any
 * more. Every method works on the one Realm instance held in the realm field, and network results
 * are written to it from subscribe callbacks after scheduleIOUI. Getters that build a Single try
 * the cache first and fall back to the client, or the reverse when online for summaries. Deletion
 * runs through private helpers; only the one taking a CachedVoxyResource opens its own
 * transaction, while the others expect the caller to be inside one. The constructor prunes tracks
 * before resources because resource pruning keys on which RTrack rows remain.
 */
package com.fennotra.news.datalayer

import android.content.Context
import androidx.core.content.PermissionChecker
import com.google.gson.Gson
import com.fennotra.news.AppController
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.mixin.scheduleIOUI
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.ActivityCompleteInfoCache
import com.fennotra.news.model.Lesson
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.model.TrackSummary
import com.fennotra.news.model.VoxyResource
import io.reactivex.Flowable
import io.reactivex.Single
import io.realm.Realm
import io.realm.RealmResults
import java.io.File

class DataHelper {
  /**
   * Every query, write and returned managed object (RTrack, RLesson, RealmResults) is tied to this
   * single instance.
   */
  private var realm: Realm = AppController.get().realm

  init {
    // Order matters: tracks without a summary or lessons go first, so the next call then drops
    // every non-practice resource whose trackId matches no surviving RTrack.
    deleteNotActualTrack()
    deleteNotActualResources()
  }

  /**
   * Online, a non-empty response replaces changed cache entries and the cacheManager list, then is
   * emitted sorted by goalId; an empty response emits an empty list and leaves the cache as it
   * was. Offline, each cached RTrackSummary.summary JSON string is parsed back into a
   * TrackSummary.
   */
  val trackSummary: Single<List<TrackSummary>> get() {
    if (NetworkHelper.isOnline()) {
      return Interactors.client.getActiveTrackSummary().scheduleIOUI().map {
        if (it.isNotEmpty()) {
          val rTrackSummaries = it.map { RTrackSummary(it) }.toMutableList()
          updateInCacheTrackSummary(rTrackSummaries)
          AppController.get().cacheManager.activeTrackSummaries = it
        }
        it.sortedBy { it.goalId }
      }
    } else {
      val all = realm.where(RTrackSummary::class.java).findAll()
      // The offline list keeps Realm order and is not sorted by goalId like the online branch.
      return if (all.toList().isNotEmpty()) Single.just(all.toList().map { Gson().fromJson(it.summary, TrackSummary::class.java) })
      else Single.just(emptyList<TrackSummary>())
    }
  }

  /**
   * Each cached summary whose JSON differs from the incoming one, or has no incoming match (null
   * != cached string), is deleted with its track, lessons and resources; incoming ones that match
   * unchanged are dropped from the list. Example: cache {A, B}, incoming {A unchanged, C}: B is
   * deleted, A is not rewritten, C is written.
   */
  private fun updateInCacheTrackSummary(summary: MutableList<RTrackSummary>) {
    // A detached copy is iterated so that deleting rows inside the loop does not change the list
    // being walked.
    val summaryCache = realm.copyFromRealm(realm.where(RTrackSummary::class.java).findAll())
    summaryCache.forEach {
      val newSummary = summary.find { s -> s.id == it.id }
      if (newSummary?.summary != it.summary) {
        val summaryRealmObject: RTrackSummary? = realm.where(RTrackSummary::class.java).equalTo("id", it.id).findFirst()
        realm.executeTransaction {
          // each deleted lesson drops out of the track's list, so this runs until the list is empty
          while (summaryRealmObject?.track != null &&
              summaryRealmObject.track?.lessons?.isNotEmpty() == true) {
            // Removes the first lesson together with its resource, inside the surrounding
            // transaction.
            deleteResourceAndLesson(summaryRealmObject.track?.lessons!![0]!!)
          }
          summaryRealmObject?.track?.deleteFromRealm()
          summaryRealmObject?.deleteFromRealm()
        }
      } else
        newSummary?.apply {
          summary.remove(this)
        }
    }
    // Only new or changed summaries are left in the list by now.
    realm.executeTransaction { it.copyToRealmOrUpdate(summary) }
  }

  /**
   * The server answers with a list of summaries; the one whose id matches case-insensitively
   * replaces the cached summary, its old RTrack is deleted and resources of vanished tracks are
   * pruned. A null or empty answer, or no match, fails with a bare Throwable.
   */
  fun swapTrackSummary(id: String): Single<TrackSummary> {
    return Single.create { emitter ->
      Interactors.client.swapTrack(id).scheduleIOUI()
          .subscribe({
            if (it == null || it.isEmpty()) emitter.onError(Throwable())
            else {
              it.firstOrNull { swapped -> swapped.id.equals(id, true) }?.also { swapped ->
                deleteTrack(id)
                realm.executeTransaction { transactionRealm -> transactionRealm.copyToRealmOrUpdate(RTrackSummary(swapped)) }
                deleteNotActualResources()
                emitter.onSuccess(swapped)
                // The event carries the whole returned list, not just the swapped summary.
                BusProvider.post(TrackEvent.ActiveTracksSummaryLoadedEvent(it))
              } ?: emitter.onError(Throwable())
            }
          }, { emitter.onError(it) })
    }
  }

  /**
   * A cached track is returned directly only if it has a currentLesson; otherwise it is deleted
   * and fetched again. A missing currentResource makes the !! below throw inside create, which
   * fails the Single.
   */
  fun getTrack(summary: TrackSummary): Single<RTrack> {
    return Single.create { emitter ->
      val track = realm.where(RTrack::class.java).equalTo("id", summary.id).findFirst()
      if (track != null) {
        if (track.currentLesson != null) {
          emitter.onSuccess(track)
          return@create
        } else realm.executeTransaction {
          track.deleteFromRealm()
        }
      }

      // A row for the summary's current resource is added only if none exists, tagged with this
      // track's id.
      if (realm.where(CachedVoxyResource::class.java).equalTo("id", summary.currentResource?.id)
              .count() == 0L) {
        realm.executeTransaction {
          it.copyToRealm(CachedVoxyResource(summary.currentResource!!.id, summary.id))
        }
      }

      Interactors.client.getTrack(summary.id)
          .scheduleIOUI()
          .subscribe({
            if (it != null) {
              val rTrack = RTrack(it)
              // saveTrack needs the summary to be cached already, or its !! throws.
              saveTrack(rTrack, summary)
              // Only the resource of the first lesson that has one is cached.
              saveResources(it.lessons, it.id)
              emitter.onSuccess(rTrack)
            } else
              emitter.onError(Throwable())
          }, { emitter.onError(it) })
    }
  }

  fun getAchievementTest(summary: TrackSummary): Single<RAchievementTest> {
    return Single.create { emitter ->
      realm.executeTransaction {
        // The track's current resource row is removed before the test loads. If the request fails,
        // the Single fails with that error.
        it.where(CachedVoxyResource::class.java)
            .equalTo("id", summary.currentResource?.id).findFirst()?.deleteFromRealm()
      }

      Interactors.client.getTrackTest(summary.id)
          .scheduleIOUI()
          .subscribe(
              { test ->
                val rTest = RAchievementTest(test, summary.id)
                // The test is re-read by trackId so the emitted object is the managed Realm row
                // rather than the detached rTest; if no row is found nothing is emitted.
                realm.executeTransaction {
                  it.copyToRealmOrUpdate(rTest)
                  realm.where(RAchievementTest::class.java).equalTo("trackId", summary.id)
                      .findFirst()
                      ?.also { actual -> emitter.onSuccess(actual) }
                }
              },
              { emitter.onError(it) }
          )
    }
  }

  /**
   * The resource is stored as practice with loadingState 1, the lesson fetch ignores errors, and
   * the cache job starts without the storage-permission check that saveResources makes.
   */
  fun cacheResourceForPractice(resource: VoxyResource) {
    val voxyResource = CachedVoxyResource(resource)
    voxyResource.isPractice = true
    voxyResource.loadingState = 1
    cacheResource(voxyResource)

    Interactors.client.getPracticeResource(resource.id)
        .scheduleIOUI()
        .subscribe(
            { lesson ->
              if (lesson != null) cacheLesson(RLesson(lesson, true, true))
            },
            {}
        )

    CacheJobService.cache(AppController.get(), resource.id)
  }

  /**
   * Returns the cached lesson whose id equals the resource id, otherwise fetches, caches and emits
   * it.
   */
  fun getPracticeResource(resId: String): Single<RLesson> {
    return Single.create { emitter ->
      val lesson = realm.where(RLesson::class.java).equalTo("id", resId).findFirst()
      if (lesson != null) {
        emitter.onSuccess(lesson)
        return@create
      }

      // A failed fetch fails the Single with that error.
      Interactors.client.getPracticeResource(resId).scheduleIOUI()
          .subscribe({ loaded ->
            val rLesson = RLesson(loaded, true, true)
            cacheLesson(rLesson)
            emitter.onSuccess(rLesson)
          }, { emitter.onError(it) })
    }
  }

  fun saveTrack(track: RTrack, summary: TrackSummary) {
    realm.executeTransaction {
      val uTrack = it.copyToRealmOrUpdate(track)
      // Links the stored track to its summary inside the same transaction.
      realm.where(RTrackSummary::class.java).equalTo("id", summary.id).findFirst()!!.track = uTrack
    }
  }

  fun saveResources(lessons: List<Lesson>, trackId: String) {
    // first throws NoSuchElementException when no lesson carries a resource.
    val resource = lessons.first { it.resource != null }.resource!!

    val voxyResource = CachedVoxyResource(resource, trackId)
    cacheResource(voxyResource)
    // Without the storage permission only the Realm row is written and no cache job starts.
    if (PermissionChecker.checkCallingOrSelfPermission(AppController.get(),
            "android.permission.WRITE_EXTERNAL_STORAGE") == PermissionChecker.PERMISSION_GRANTED)
      CacheJobService.cache(AppController.get(), resource.id)
  }

  private fun cacheResource(resource: CachedVoxyResource) {
    realm.executeTransaction {
      val result = it.where(CachedVoxyResource::class.java).equalTo("id", resource.id).findFirst()
      // An existing row at loadingState 0 is kept; no row or any other state is overwritten.
      if (result == null || result.loadingState != 0) it.copyToRealmOrUpdate(resource)
    }
  }

  fun cacheLesson(lesson: RLesson) {
    realm.executeTransaction { it.copyToRealmOrUpdate(lesson) }
  }

  fun getTrackSummary(trackId: String): Flowable<RealmResults<RTrackSummary>> {
    return realm.where(RTrackSummary::class.java)
        .equalTo("id", trackId).findAll().asFlowable()
  }

  fun getResource(id: String): CachedVoxyResource? {
    return realm.where(CachedVoxyResource::class.java).equalTo("id", id).findFirst()
  }

  fun getTrackTest(trackId: String): Flowable<RealmResults<RAchievementTest>> {
    return realm.where(RAchievementTest::class.java)
        .equalTo("trackId", trackId).findAll().asFlowable()
  }

  /**
   * Matches lessons whose text contains the query, are marked practice, and whose resource is at
   * loadingState 0, 1 or 4; states 2 and 3, which moveResourceToPartCached sets, are left out. The
   * Flowable re-emits on each Realm change.
   */
  fun getPracticeResources(query: String): Flowable<RealmResults<RLesson>> {
    return realm.where(RLesson::class.java).contains("lesson", query)
        .beginGroup()
        .equalTo("resource.loadingState", 0)
        .or()
        .equalTo("resource.loadingState", 1)
        .or()
        .equalTo("resource.loadingState", 4)
        .endGroup()
        .equalTo("resource.isPractice", true)
        .findAll().asFlowable()
  }

  fun getLesson(lessonId: String): RLesson? {
    return realm.where(RLesson::class.java).equalTo("id", lessonId).findFirst()
  }

  fun getLessonFlowable(lessonId: String): Flowable<RealmResults<RLesson>> {
    return realm.where(RLesson::class.java).equalTo("id", lessonId).findAll().asFlowable()
  }

  fun getUserExperience(resId: String): RealmResults<ActivityCompleteInfoCache> {
    return realm.where(ActivityCompleteInfoCache::class.java).equalTo("resId", resId).findAll()
  }

  val allUserExperience: RealmResults<ActivityCompleteInfoCache> get() {
    return realm.where(ActivityCompleteInfoCache::class.java).findAll()
  }

  fun deleteTrack(id: String) {
    realm.executeTransaction {
      realm.where(RTrack::class.java).equalTo("id", id).findFirst()?.deleteFromRealm()
    }
  }

  /**
   * Opens a transaction through the CachedVoxyResource overload, so it must be called outside one.
   */
  fun deleteResourceAndLesson(id: String) {
    realm.where(CachedVoxyResource::class.java).equalTo("id", id).findFirst()?.apply {
      deleteResourceAndLesson(this)
    }
  }

  /**
   * Frees disk space but keeps the resource and lesson rows, marking the resource with
   * loadingState 3. A missing resource makes the !! throw.
   */
  fun moveResourceToPartCached(id: String) {
    val resource = realm.where(CachedVoxyResource::class.java).equalTo("id", id).findFirst()!!
    realm.executeTransaction {
      resource.video?.apply { File(this).delete() }
      realm.where(StringAudio::class.java).findAll().filter { it.resIds.contains(resource.id) }
          .forEach {
            // An audio row used only by this resource loses its file and rows; a shared one just
            // drops this id.
            if (it.resIds.size == 1) {
              it.file?.apply { File(this).delete() }
              it.resIds.deleteAllFromRealm()
              it.deleteFromRealm()
            } else {
              it.resIds.remove(resource.id)
            }
          }
      resource.loadingState = 3
    }
  }

  private fun deleteResourceAndLesson(resource: CachedVoxyResource) {
    // Lesson and resource share the same id, which is how the lesson is found.
    val lesson = realm.where(RLesson::class.java).equalTo("id", resource.id).findFirst()
    realm.executeTransaction {
      lesson?.apply { deleteLesson(this) }
      deleteResource(resource)
    }
  }

  /**
   * Opens no transaction, so callers must already be inside one.
   */
  private fun deleteResourceAndLesson(lesson: RLesson) {
    lesson.resource?.also { deleteResource(it) }
    deleteLesson(lesson)
  }

  private fun deleteLesson(lesson: RLesson) {
    // Children are removed before their parents, since once a lesson or activity row is deleted
    // its lists can no longer be reached.
    lesson.activities.forEach { it.wordPerformance.deleteAllFromRealm() }
    lesson.activities.deleteAllFromRealm()
    lesson.lessonProgress?.activityProgresses?.deleteAllFromRealm()
    lesson.lessonProgress?.deleteFromRealm()
    lesson.deleteFromRealm()
  }

  private fun deleteResource(resource: CachedVoxyResource) {
    resource.video?.apply { File(this).delete() }
    realm.where(StringAudio::class.java).findAll().filter { it.resIds.contains(resource.id) }
        .forEach {
          // Example: resIds [r1, r2] while deleting r1 becomes [r2]; resIds [r1] removes the whole
          // StringAudio row.
          if (it.resIds.size == 1) {
            it.resIds.deleteAllFromRealm()
            it.deleteFromRealm()
          } else {
            it.resIds.remove(resource.id)
          }
        }
    resource.deleteFromRealm()
  }

  /**
   * Deletes tracks with no cached summary or an empty lesson list, and tests whose trackId has no
   * summary, one transaction per row.
   */
  fun deleteNotActualTrack() {
    val ids = realm.where(RTrackSummary::class.java).findAll().map { it.id }
    realm.where(RTrack::class.java).findAll()
        .filter { !(ids.contains(it.id) && it.lessons.isNotEmpty()) }
        .forEach { track -> realm.executeTransaction { track.deleteFromRealm() } }
    realm.where(RAchievementTest::class.java).findAll().filter { !ids.contains(it.trackId) }
        .forEach { test -> realm.executeTransaction { test.deleteFromRealm() } }
  }

  /**
   * Practice resources are never pruned here; other resources go, with their lessons, once no
   * RTrack has their trackId.
   */
  fun deleteNotActualResources() {
    val actualTracks = realm.where(RTrack::class.java).findAll()
    realm.where(CachedVoxyResource::class.java).notEqualTo("isPractice", true).findAll()
        .filter { res -> !actualTracks.any { it.id == res.trackId } }
        .forEach { deleteResourceAndLesson(it) }
  }

  fun clearDB() {
    realm.executeTransaction { realm.deleteAll() }
  }

  /**
   * The completion is stored locally first, then the sync service is chosen by connectivity.
   */
  fun sendActivityComplete(data: ActivityCompleteInfo, context: Context) {
    realm.executeTransaction { realm.copyToRealmOrUpdate(ActivityCompleteInfoCache(data)) }
    if (!NetworkHelper.isOnline()) {
      UserExperienceService.synchronize(context)
    } else {
      UserExperienceServiceNow.synchronize(context)
    }
  }
}
