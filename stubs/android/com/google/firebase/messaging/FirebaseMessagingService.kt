// Stand-in for Firebase's FirebaseMessagingService, which no registry serves: a started service
// hands its intent's extras to onMessageReceived as a RemoteMessage ("from" is the sender, every
// other extra a data entry), as Firebase does when a data message arrives.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            val data = HashMap<String, String>()
            for (key in extras.keySet()) {
                if (key != "from") data[key] = extras.get(key).toString()
            }
            onMessageReceived(RemoteMessage(extras.getString("from"), data))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
