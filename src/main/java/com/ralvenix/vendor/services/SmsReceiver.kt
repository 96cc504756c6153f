package com.ralvenix.vendor.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.support.v4.content.LocalBroadcastManager

/**
 * Takes the code out of an incoming SMS and hands it to the open OTP screen through the "otp"
 * local broadcast, extra "message".
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        for (sms in Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            val code = Regex("\\d{4,6}").find(sms.messageBody ?: continue) ?: continue
            val otpIntent = Intent("otp")
            otpIntent.putExtra("message", code.value)
            LocalBroadcastManager.getInstance(context).sendBroadcast(otpIntent)
        }
    }
}
