/*
 * Boots the app under Robolectric with its content providers and media set up, opens the launcher
 * activity and prints what its screen shows. For a set number of seconds it lets the main looper
 * run and follows every activity the app starts, printing each new screen. At the end it prints
 * the last screen again.
 */
package com.fennotra.news

import android.app.Activity
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the host would and prints what the screen shows (README: start command).
 * Not a test: surefire runs it only when asked for with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as AppController
        Host.createProviders(app)
        Host.registerMedia()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println(Host.screen(activity))
        Host.answerPermissions(activity, true)?.let { println("permission prompt answered: allow ${it.joinToString()}") }
        // Runs for the number of seconds in the app.seconds system property, 8 when it is unset.
        val until = System.currentTimeMillis() + (System.getProperty("app.seconds") ?: "8").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            Host.settle(100)
            // Reading the next started activity takes it off the queue, so each start is followed
            // once; intents with no component are skipped.
            val next: Intent? = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            if (next?.component != null) {
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
                println(Host.screen(activity))
            }
        }
        println(Host.screen(activity))
    }
}
