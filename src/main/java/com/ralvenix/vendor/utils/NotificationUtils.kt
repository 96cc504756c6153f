/*
 * Posts a notification for a message and reads a spoken version aloud. showNotificationMessage
 * creates the channel on Android O and above, builds an intent that opens the given screen, and
 * posts the notification under one fixed id. It then starts a TextToSpeech engine that speaks once
 * its init callback reports success.
 */
package com.ralvenix.vendor.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.speech.tts.TextToSpeech
import android.support.v4.app.NotificationCompat
import com.ralvenix.vendor.R
import com.ralvenix.vendor.app.Config
import java.text.SimpleDateFormat
import java.util.Locale

class NotificationUtils(private val mContext: Context) {
    /**
     * Kept as a field because the init callback runs after the constructor returns and must reach
     * the engine.
     */
    private var textToSpeech: TextToSpeech? = null

    /**
     * Posts a text notification under Config.NOTIFICATION_ID that opens intent, and speaks
     * ttsMessage once the text-to-speech engine is ready.
     */
    fun showNotificationMessage(title: String, message: String, ttsMessage: String, timeStamp: String, intent: Intent) {
        val channelId = mContext.getString(R.string.app_name)
        val manager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id and name are both the app name; creating it again with the same id
            // keeps the existing channel.
            manager.createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH))
        }
        // FLAG_IMMUTABLE is added only from API 23, where it exists. FLAG_UPDATE_CURRENT puts this
        // call's extras into the request-code-0 PendingIntent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(mContext, 0, intent, flags)
        val notification = NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(R.drawable.if_profle_1055000)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(timeInMillis(timeStamp))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        // The id is fixed, so each message replaces the one shown before it.
        manager.notify(Config.NOTIFICATION_ID, notification)

        textToSpeech = TextToSpeech(mContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // QUEUE_FLUSH cuts off any speech still playing; the title serves as the utterance
                // id.
                textToSpeech!!.speak(ttsMessage, TextToSpeech.QUEUE_FLUSH, null, title)
            }
        }
    }

    private fun timeInMillis(timeStamp: String): Long {
        return try {
            // Expects year-month-day hours:minutes:seconds, read in the device's default time
            // zone.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timeStamp)!!.time
        } catch (e: Exception) {
            // On any malformed or unparsable stamp, the notification shows the current time.
            System.currentTimeMillis()
        }
    }
}
