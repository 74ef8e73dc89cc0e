/*
 * cache marks the resource's CachedVoxyResource as loading and schedules one JobScheduler job
 * keyed by the hash of the id. onStartJob then runs download on a new thread and finishes the job.
 * download reads the stored resource JSON and the string-audio URLs, then fetches the media with
 * one shared OkHttpClient. Paths, image bytes and the final state are written in a single Realm
 * transaction. Media are written under a .part name and then renamed, so a file on disk is
 * complete and later runs reuse it.
 */
package com.fennotra.news.datalayer

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import android.util.Log
import com.google.gson.Gson
import com.fennotra.news.mixin.Utility
import com.fennotra.news.model.VoxyResource
import io.realm.Realm
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Saves a resource for offline use: downloads its audio, video, string audios and images into the
 * app's external files dir and writes the local paths (images as bytes) into its
 * CachedVoxyResource. The resource's loadingState reads 1 while downloading, then 0 when every
 * media file is on disk, or 2 (not saved) when a download failed.
 */
class CacheJobService : JobService() {

    companion object {
        private const val TAG = "CacheJobService"
        const val KEY_RESOURCE_ID = "resourceId"

        private val httpClient by lazy { OkHttpClient() }

        /**
         * Schedules the download of the given resource's media; one job per resource, so saving
         * several resources at once downloads them all.
         */
        fun cache(context: Context, resourceId: String) {
            markLoading(resourceId)
            val extras = PersistableBundle()
            extras.putString(KEY_RESOURCE_ID, resourceId)
            // Scheduling again with the same id replaces a pending job for that resource.
            // NETWORK_TYPE_ANY holds the job until some network is connected.
            val job = JobInfo.Builder(resourceId.hashCode(), ComponentName(context, CacheJobService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(extras)
                    .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
        }

        private fun markLoading(resourceId: String) {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    // No row is created when none matches the id.
                    val cached = it.where(CachedVoxyResource::class.java).equalTo("id", resourceId).findFirst()
                    // A resource already saved stays saved.
                    if (cached != null && cached.loadingState != 0) cached.loadingState = 1
                }
            }
        }

        /**
         * Downloads the media of one resource and stores the result; runs on the calling thread.
         * Returns true when the resource ended up saved.
         */
        fun download(context: Context, resourceId: String): Boolean {
            // Without external storage, the resource is marked not saved and false comes back at
            // once.
            val baseDir = context.getExternalFilesDir(null) ?: return setState(resourceId, 2)
            // Resource media go under resources/<id>, while all string audios share one audio dir,
            // which is why their names come from fileNameFor.
            val resDir = File(baseDir, "resources/$resourceId").apply { mkdirs() }
            val audioDir = File(baseDir, "audio").apply { mkdirs() }

            // Everything needed is read from a detached copy first, so no Realm object is used
            // while the network is busy.
            var resource: VoxyResource? = null
            var stringUrls: List<String> = emptyList()
            // The Realm is closed when use returns, so only the parsed VoxyResource and the URL
            // strings outlive this block.
            Realm.getDefaultInstance().use { realm ->
                val cached = realm.where(CachedVoxyResource::class.java).equalTo("id", resourceId).findFirst()
                if (cached != null && cached.resourceJson.isNotEmpty()) {
                    resource = Gson().fromJson(cached.resourceJson, VoxyResource::class.java)
                    stringUrls = cached.stringsAudio.map { it.url }
                }
            }
            // A missing row or an empty resourceJson ends here with state 2.
            val res = resource ?: return setState(resourceId, 2)

            return try {
                val audio = res.audioUrl.takeIf { it.isNotEmpty() }?.let { fetchFile(it, File(resDir, "audio")) }
                val video = res.videoRawUrl?.url?.takeIf { it.isNotEmpty() }?.let { fetchFile(it, File(resDir, "video")) }
                // An IOException from any of these three downloads skips the whole write below.
                // Files that already finished stay on disk, and fetchFile reuses them next time.
                val stringFiles = stringUrls.associateWith { fetchFile(it, File(audioDir, fileNameFor(it))) }
                // Images are only nice to have: a missing one leaves the remote picture in use.
                val photo = fetchBytesOrNull(res.photoUrl)
                val thumbnail = fetchBytesOrNull(res.photoUrls.todoThumbnail)
                val preview = fetchBytesOrNull(res.photoUrls.imgresPreview)

                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        val cached = it.where(CachedVoxyResource::class.java).equalTo("id", resourceId).findFirst()
                                ?: return@executeTransaction
                        // Only values that were fetched overwrite the row; a null audio, video or
                        // image keeps what was stored.
                        if (audio != null) cached.audio = audio.absolutePath
                        if (video != null) cached.video = video.absolutePath
                        if (photo != null) cached.photo = photo
                        if (thumbnail != null) cached.todoThumbnail = thumbnail
                        if (preview != null) cached.imgresPreview = preview
                        // Each string audio is matched by URL, and one whose URL was downloaded
                        // gets that file's absolute path.
                        cached.stringsAudio.forEach { stringAudio ->
                            stringFiles[stringAudio.url]?.let { file -> stringAudio.file = file.absolutePath }
                        }
                        cached.loadingState = 0
                    }
                }
                true
            } catch (e: IOException) {
                Log.e(TAG, "Saving resource $resourceId failed", e)
                setState(resourceId, 2)
            }
        }

        private fun setState(resourceId: String, state: Int): Boolean {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    it.where(CachedVoxyResource::class.java).equalTo("id", resourceId).findFirst()?.loadingState = state
                }
            }
            return state == 0
        }

        /**
         * A last segment of 'hello world.mp3?v=2' becomes 'helloworld.mp3', followed by '_' and
         * the hex of the whole URL's hashCode. The hash suffix keeps names apart when two URLs
         * clean up to the same text.
         */
        private fun fileNameFor(url: String) =
                url.substringAfterLast('/').substringBefore('?').replace(Regex("[^A-Za-z0-9._-]"), "") +
                        "_" + Integer.toHexString(url.hashCode())

        /**
         * A protocol-relative URL starting with // gets http: in front before it goes through
         * Utility.formatUrl.
         */
        private fun request(url: String) =
                Request.Builder().url(Utility.formatUrl(if (url.startsWith("//")) "http:$url" else url)!!).build()

        /** Downloads url into target (kept when already there) and returns it; throws on failure. */
        @Throws(IOException::class)
        private fun fetchFile(url: String, target: File): File {
            // A non-empty target can only be the result of a finished rename, so it is returned
            // without a request.
            if (target.exists() && target.length() > 0) return target
            httpClient.newCall(request(url)).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code()} for $url")
                // Bytes go to target.part first. A failed copy leaves only that .part file, which
                // the next attempt overwrites.
                val partial = File(target.path + ".part")
                partial.outputStream().use { out -> body.byteStream().copyTo(out) }
                if (!partial.renameTo(target)) throw IOException("Cannot write $target")
            }
            return target
        }

        private fun fetchBytesOrNull(url: String?): ByteArray? {
            if (url.isNullOrEmpty()) return null
            return try {
                // Any error, an unsuccessful status or a null body gives null, so the caller keeps
                // the stored image.
                httpClient.newCall(request(url)).execute().use { response ->
                    if (response.isSuccessful) response.body()?.bytes() else null
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // Without the id extra there is nothing to do, and false ends the job at once.
        val resourceId = params.extras.getString(KEY_RESOURCE_ID) ?: return false
        // The downloads run on their own thread; the job ends when they are done.
        Thread {
            download(applicationContext, resourceId)
            // Passing false means the job is never rescheduled, whatever download returned.
            jobFinished(params, false)
        }.start()
        return true
    }

    /**
     * Returning true asks JobScheduler to reschedule the job when the system stops it early.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true
}
