package com.fennotra.news.api

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dorderia.Dorderia

class MyFirebaseMessagingService: FirebaseMessagingService() {

    /**
     * Each new push token is handed to Dorderia so it can keep sending notifications.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Dorderia.getInstance(applicationContext).setPushNotificaitonToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // All incoming messages are passed to Dorderia for display, whatever their source.
        Dorderia.getInstance(applicationContext).showPushNotificaiton(remoteMessage)
    }
}
