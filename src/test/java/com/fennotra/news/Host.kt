/*
 * Test support shared by the runner and the tests: a backend server started once per run, an
 * application class that points the app and the messaging SDK at it, and helpers.
 * StubbedAppController resets process-wide state and sets the server addresses before the app's
 * own onCreate, and stops network and image work on terminate. The helpers create the manifest's
 * providers, sign in, walk view trees, run the main looper while background threads answer, answer
 * permission prompts and print screens.
 */
package com.fennotra.news

import android.app.Activity
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.dorderia.Dorderia
import com.dorderia.storage.EventTracker
import com.dorderia.storage.MessageStore
import com.fennotra.backend.BackendStub
import com.fennotra.news.api.VoxyApi
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.CacheManager
import com.fennotra.news.mixin.RxBus
import com.fennotra.news.view.activity.GuideActivity
import com.fennotra.news.view.activity.LoginActivity
import com.fennotra.news.view.wordbank.WordsLoader
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import android.content.ContentProvider
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import com.squareup.picasso.Picasso
import org.robolectric.util.ReflectionHelpers

/** The backend stand-in, started once for the whole run on a free loopback port. */
object Backend {
    /**
     * Port 0 lets the system pick a free port; the first reader starts the server and every later
     * one gets the same instance.
     */
    val stub: BackendStub by lazy { BackendStub().apply { start(0) } }
    val url: String get() = stub.baseUrl()
}

/**
 * The manifest's AppController with its server setting (and the SDK's) written to the backend
 * stand-in before it starts, as a run on a device would have it set.
 */
open class StubbedAppController : AppController() {
    override fun onCreate() {
        // Singletons are cleared before the SDK is given its base URL, and the URLs and Retrofit's
        // platform are all set before super.onCreate, so the app's startup code already sees them.
        Host.freshProcess()
        CacheManager.getInstance(this).url = Backend.url
        Dorderia.setBaseUrl(this, Backend.url)
        Host.retrofitOnMainThread()
        super.onCreate()
    }

    /** The host ends the test's process: the requests it still has running end with it. */
    override fun onTerminate() {
        Host.endRequests()
        super.onTerminate()
    }
}

/** What the host does and Robolectric leaves out (the manifest's content providers), and the steps tests share. */
object Host {
    fun createProviders(app: android.content.Context) {
        // GET_PROVIDERS fills in the manifest's providers; the list is null when there are none,
        // which the ?. skips.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach { p: ProviderInfo ->
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(p.name) as Class<ContentProvider>, p.authority)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The seed user signs in on the login screen; returns the units guide the app opens next. */
    fun signIn(): GuideActivity {
        val app = RuntimeEnvironment.getApplication()
        // Called here too, so a test can sign in without any setup of its own.
        createProviders(app)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.login(Backend.stub.seedEmail(), Backend.stub.seedPassword(), "", "", "")
        // Peeks rather than takes the started intent, checking the activity's queue and then the
        // application's, and fails unless GuideActivity is started within 5 s.
        assertTrue("signed in", settle(5000) {
            (shadowOf(login).peekNextStartedActivity() ?: shadowOf(app).peekNextStartedActivity())?.component?.className == GuideActivity::class.java.name })
        return Robolectric.buildActivity(GuideActivity::class.java).setup().get()
    }

    /** The first view of [v]'s tree (itself, then its children depth first) that passes [test]. */
    fun find(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Every view of [v]'s tree that passes [test], in the same order. */
    fun all(v: View, test: (View) -> Boolean): List<View> {
        val out = mutableListOf<View>()
        fun walk(x: View) { if (test(x)) out.add(x); if (x is ViewGroup) for (i in 0 until x.childCount) walk(x.getChildAt(i)) }
        walk(v)
        return out
    }

    /**
     * Each test is a fresh process on a device, where the app's process-wide objects start empty:
     * the word bank's loader has no words, filters or listeners, the event buses have no
     * subscribers left from the screens of earlier tests, and the messaging SDK has no singletons.
     */
    fun freshProcess() {
        // Setting these static fields to null makes the SDK build its singletons again for this
        // test's application.
        for ((type, field) in listOf(Dorderia::class.java to "instance", EventTracker::class.java to "instance",
                MessageStore::class.java to "instance", MessageStore::class.java to "sharedHelper"))
            ReflectionHelpers.setStaticField(type, field, null)
        ReflectionHelpers.setStaticField(Dorderia::class.java, "inAppMessages", HashMap<String, Any>())
        WordsLoader.clear(); WordsLoader.filterStarred = false; WordsLoader.filterStrength.clear(); WordsLoader.filterCategory.clear()
        val rx = ReflectionHelpers.getStaticField<PublishSubject<Any>>(RxBus::class.java, "bus")
        // Replacing the subject's subscriber array with its EMPTY value drops every subscriber
        // while leaving the subject open; completing it instead would end the bus for every later
        // test.
        ReflectionHelpers.getField<AtomicReference<Any>>(rx, "subscribers").set(ReflectionHelpers.getStaticField(PublishSubject::class.java, "EMPTY"))
        ReflectionHelpers.getField<MutableMap<*, *>>(BusProvider.instance, "handlersByType").clear()
        ReflectionHelpers.getField<MutableMap<*, *>>(BusProvider.instance, "producersByType").clear()
    }

    /**
     * What ends with a test's process: the API calls still running are cancelled and waited for
     * (up to 2 s), and the image loader stops, so that none of them reaches the next test.
     */
    fun endRequests() {
        for (name in listOf("apiClient\$delegate", "eventClient\$delegate")) {
            val client = ReflectionHelpers.getStaticField<Lazy<OkHttpClient>>(VoxyApi::class.java, name)
            if (!client.isInitialized()) continue
            val calls = client.value.dispatcher()
            // cancelAll covers queued and running calls, but a running call can take time to stop,
            // so the loop below waits, polling every 10 ms, for at most 2 s.
            calls.cancelAll()
            val until = System.currentTimeMillis() + 2000
            while (calls.runningCallsCount() > 0 && System.currentTimeMillis() < until) Thread.sleep(10)
        }
        val picasso = ReflectionHelpers.getStaticField<Picasso?>(Picasso::class.java, "singleton") ?: return
        // The field is cleared before shutdown because Picasso refuses to shut down its own
        // singleton; the next use then builds a new instance.
        ReflectionHelpers.setStaticField(Picasso::class.java, "singleton", null)
        picasso.shutdown()
    }

    /**
     * Retrofit chooses its platform once, by the VM's name: on the host's JVM it would run enqueue()
     * callbacks on OkHttp's threads, where a device runs them on the main thread. It is shown
     * Android's VM name while it chooses.
     */
    fun retrofitOnMainThread() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        // Class.forName with initialize set to true makes the platform choice now, while the
        // property says Dalvik, and finally restores the real name even if loading fails. If the
        // class was already initialized, nothing changes.
        try { Class.forName("retrofit2.Platform", true, Host::class.java.classLoader) } finally { System.setProperty("java.vm.name", vm) }
    }

    /** What the host gives MediaPlayer: media info ([ms] long) for every audio and video URL the stand-in serves. */
    fun registerMedia(ms: Int = 60000) = Backend.stub.mediaUrls().forEach {
        // MediaInfo takes the duration and a preparation delay of 0, so preparing one of these
        // sources finishes at once.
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
            // Each pass moves the looper clock 100 ms but takes at least 20 ms of real time, so a
            // 5000 ms settle can advance the looper by up to about 25 s.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        // A last check, so a condition met during the final sleep still counts.
        return done()
    }

    /** The user answers the activity's pending permission prompt. */
    fun answerPermissions(activity: Activity, grant: Boolean): Array<String>? {
        val request = shadowOf(activity).lastRequestedPermission ?: return null
        // Granting at the application makes later permission checks pass; on denial nothing is
        // granted.
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = IntArray(request.requestedPermissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        // The result goes straight to the activity with the request's own code, with every entry
        // granted or every entry denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, result)
        return request.requestedPermissions
    }

    /** The visible texts and controls of a screen, one a line. */
    fun screen(activity: Activity): String {
        val out = StringBuilder("[${activity.javaClass.simpleName}]\n")
        fun walk(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) {
                // Buttons and edit texts are TextViews too, so their kind is chosen here: a
                // visible Button labelled OK at depth 3 prints as six spaces, then button: OK.
                val kind = if (v is CompoundButton || v is android.widget.Button) "button" else if (v is android.widget.EditText) "field" else "text"
                out.append("  ".repeat(depth)).append(kind).append(": ").append(v.text.toString().trim().replace("\n", " ")).append('\n')
            } else if (v is android.widget.EditText) {
                // A field with blank text shows its hint in angle brackets, or just <> when it has
                // no hint.
                out.append("  ".repeat(depth)).append("field: <").append(v.hint ?: "").append(">\n")
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(activity.window.decorView, 0)
        return out.toString()
    }
}
