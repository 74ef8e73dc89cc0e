package com.fennotra.news

import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.dorderia.Dorderia
import com.fennotra.backend.BackendStub
import com.fennotra.news.mixin.CacheManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.content.ContentProvider

/** The backend stand-in, started once for the whole run on a free loopback port. */
object Backend {
    val stub: BackendStub by lazy { BackendStub().apply { start(0) } }
    val url: String get() = stub.baseUrl()
}

/**
 * The manifest's AppController with its server setting (and the SDK's) written to the backend
 * stand-in before it starts, as a run on a device would have it set.
 */
class StubbedAppController : AppController() {
    override fun onCreate() {
        CacheManager.getInstance(this).url = Backend.url
        Dorderia.setBaseUrl(this, Backend.url)
        Host.retrofitOnMainThread()
        super.onCreate()
    }
}

/** What the host does and Robolectric leaves out: it creates the manifest's content providers. */
object Host {
    fun createProviders(app: android.content.Context) {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach { p: ProviderInfo ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(p.name) as Class<ContentProvider>, p.authority)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Retrofit chooses its platform once, by the VM's name: on the host's JVM it would run enqueue()
     * callbacks on OkHttp's threads, where a device runs them on the main thread. It is shown
     * Android's VM name while it chooses.
     */
    fun retrofitOnMainThread() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform", true, Host::class.java.classLoader) } finally { System.setProperty("java.vm.name", vm) }
    }

    /** What the host gives MediaPlayer: media info ([ms] long) for every audio and video URL the stand-in serves. */
    fun registerMedia(ms: Int = 60000) = Backend.stub.mediaUrls().forEach {
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(it),
                org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(ms, 0))
    }

    /**
     * Lets the main looper run (its clock moving on with it) while the backend answers on other
     * threads, until [done] holds or [ms] have passed.
     */
    fun settle(ms: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** The user answers the activity's pending permission prompt. */
    fun answerPermissions(activity: Activity, grant: Boolean): Array<String>? {
        val request = shadowOf(activity).lastRequestedPermission ?: return null
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = IntArray(request.requestedPermissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, result)
        return request.requestedPermissions
    }

    /** The visible texts and controls of a screen, one a line. */
    fun screen(activity: Activity): String {
        val out = StringBuilder("[${activity.javaClass.simpleName}]\n")
        fun walk(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) {
                val kind = if (v is CompoundButton || v is android.widget.Button) "button" else if (v is android.widget.EditText) "field" else "text"
                out.append("  ".repeat(depth)).append(kind).append(": ").append(v.text.toString().trim().replace("\n", " ")).append('\n')
            } else if (v is android.widget.EditText) {
                out.append("  ".repeat(depth)).append("field: <").append(v.hint ?: "").append(">\n")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(activity.window.decorView, 0)
        return out.toString()
    }
}
