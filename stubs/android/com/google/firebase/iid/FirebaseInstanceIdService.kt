// Stand-in for Firebase's FirebaseInstanceIdService, which no registry serves: a started service
// refreshes the token and calls onTokenRefresh, as Firebase does on a device.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {
    open fun onTokenRefresh() {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FirebaseInstanceId.getInstance().refreshToken()
        onTokenRefresh()
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
