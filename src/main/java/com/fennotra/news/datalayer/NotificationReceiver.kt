/*
 * Reads the notification id and the button type from the intent extras and cancels that
 * notification first. It then starts a sync or a delete through UserExperienceService.
 */
package com.fennotra.news.datalayer

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the buttons of the "synchronization failed" notification: retry sends the pending
 * results again, pass leaves them for later, delete drops them. The notification is dismissed in
 * each case.
 */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val notificationId = intent.getIntExtra("notificationId", 0)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(notificationId)

        // A missing or unknown type matches no branch, so only the cancel above takes effect.
        when (intent.getIntExtra("type", 0)) {
            UserExperienceService.SYNC -> UserExperienceService.synchronize(context)
            UserExperienceService.PASS -> Unit
            UserExperienceService.DELETE -> UserExperienceService.delete(context)
        }
    }
}
