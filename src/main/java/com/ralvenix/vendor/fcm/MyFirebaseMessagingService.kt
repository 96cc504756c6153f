/*
 * Receives Firebase push messages and turns a non-empty data map into a JSONObject for
 * handleDataMessage. That method reads title, message, tts_message, timestamp and other fields
 * from a nested "data" object. It builds an intent that opens MainActivity with the message as an
 * extra and hands everything to NotificationUtils to post. Any parse error or missing field is
 * caught and logged, so that message produces no notification.
 */
package com.ralvenix.vendor.fcm

import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralvenix.vendor.activities.MainActivity
import com.ralvenix.vendor.utils.NotificationUtils

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Replaced for every message and holds the instance made for the most recent one.
     */
    private var notificationUtils: NotificationUtils? = null
    private val TAG = MyFirebaseMessagingService::class.java.simpleName

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.e(TAG, "From: " + remoteMessage!!.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.size > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.data.toString())

            try {
                // The map's string form must parse as JSON holding a "data" object, or the
                // exception is caught and logged below.
                val json = JSONObject(remoteMessage.data.toString())
                handleDataMessage(json)
            } catch (e: Exception) {
                Log.e(TAG, "Exception: " + e.message)
            }

        }
    }

    private fun handleDataMessage(json: JSONObject) {
        Log.e(TAG, "push json: " + json.toString())

        try {
            // getString, getBoolean and getJSONObject throw when a key is missing, so all seven
            // keys must be present even though image, is_background and payload are only logged.
            val data = json.getJSONObject("data")

            val title = data.getString("title")
            val message = data.getString("message")
            val ttsMessage = data.getString("tts_message")
            val isBackground = data.getBoolean("is_background")
            val imageUrl = data.getString("image")
            val timestamp = data.getString("timestamp")
            val payload = data.getJSONObject("payload")


            Log.e(TAG, "title: " + title)
            Log.e(TAG, "message: " + message)
            Log.e(TAG, "isBackground: " + isBackground)
            Log.e(TAG, "payload: " + payload.toString())
            Log.e(TAG, "imageUrl: " + imageUrl)
            Log.e(TAG, "timestamp: " + timestamp)


            val resultIntent = Intent(applicationContext, MainActivity::class.java)
            // The "message" extra lets MainActivity read the notification text when it is opened.
            resultIntent.putExtra("message", message)

            showNotificationMessage(applicationContext,title, message,ttsMessage, timestamp, resultIntent)
        } catch (e: JSONException) {
            Log.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }

    }

    /**
     * Showing notification with text only
     */
    private fun showNotificationMessage(context: Context, title: String, message: String, ttsmessage : String, timeStamp: String, intent: Intent) {
        notificationUtils = NotificationUtils(context)
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // clears the existing task so MainActivity starts fresh.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        notificationUtils!!.showNotificationMessage(title, message, ttsmessage,timeStamp, intent)

    }
}
