// Stand-in for Firebase Instance ID, which no registry serves: keeps one push token for the app.
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    var token: String? = null
        private set

    /** Replaces the token with a new one, as Firebase does when it rotates it. */
    fun refreshToken() {
        token = UUID.randomUUID().toString()
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
