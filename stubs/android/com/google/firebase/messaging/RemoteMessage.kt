// Stand-in for Firebase's RemoteMessage, which no registry serves: the sender and the data payload.
package com.google.firebase.messaging

class RemoteMessage(val from: String?, val data: Map<String, String>)
