/*
 * Gathers stateless Android helpers that need a Context: a dialog that sends the user to location
 * settings, device and app identification values, and connectivity checks. Each method reads
 * system services or the package manager when called and keeps nothing between calls. Failures in
 * the identification lookups are caught and turned into fallback values, such as ANDROID_ID, an
 * empty string or zero, instead of being thrown.
 */
package com.ralvenix.vendor.utils

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.telephony.TelephonyManager

import java.util.Locale

object Utilities {
    /**
     * The same Context both builds the dialog and starts the settings Intent. OK opens the
     * location source settings screen and then dismisses the dialog, while Cancel only cancels it.
     */
    fun displayPromptForEnablingGPS(activity: Context) {
        val builder = AlertDialog.Builder(activity)
        val action = android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
        val message = "Enable either GPS or any other location service to find current location.  Click OK to go to location services settings to let you do so."

        builder.setMessage(message).setPositiveButton("OK",
                object : DialogInterface.OnClickListener {
                    override fun onClick(d: DialogInterface, id: Int) {
                        activity.startActivity(Intent(action))
                        d.dismiss()
                    }
                }).setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(d: DialogInterface, id: Int) {
                d.cancel()
            }
        })
        builder.create().show()
    }

    /**
     * Formats the SDK level as a decimal string with Locale.US so the digits are not localized;
     * for example, API 28 gives "28".
     */
    val androidApiVersion: String
        get() = String.format(Locale.US, "%d", Build.VERSION.SDK_INT)

    /**
     * Returns the telephony device id when it can be read and otherwise falls back to ANDROID_ID.
     * Any exception raised outside the inner try, including one from the fallback lookup, makes
     * the method return an empty string.
     */
    fun generateDeviceId(ctx: Context): String {
        try {
            var str: String? = ""
            try {
                val telephonyManager = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // The permission result is not acted upon; a missing permission surfaces as an exception below
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
                // If this throws, for example because the permission is not granted, str stays an
                // empty string, and the check below then routes it to the ANDROID_ID fallback.
                str = telephonyManager.deviceId
            } catch (ignored: Exception) {
            }

            // Fall back to ANDROID_ID when the IMEI is missing, blank or all zeros
            return if (str?.trim { it <= ' ' } == "000000000000000" || str?.trim { it <= ' ' }?.isEmpty() === true || str == null) {
                Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            } else
                str
        } catch (e: Exception) {
            return ""
        }

    }

    /**
     * Reads versionName from this app's own package info. Any exception, including a failed
     * package lookup, yields an empty string.
     */
    fun getAppVersion(ctx: Context): String {
        try {
            return ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) {
            return ""
        }

    }

    /**
     * Only NameNotFoundException is caught, and it leaves the code at 0; any other exception
     * propagates to the caller.
     */
    fun getVersionCode(context: Context): Int {
        val manager = context.packageManager
        var code = 0
        try {
            val info = manager.getPackageInfo(context.packageName, 0)
            code = info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return code
    }

    fun isNetworkAvailable(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = cm.activeNetworkInfo
        // if no network is available networkInfo will be null, otherwise check
        // if we are connected
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * True only when the active network exists, is connected and is of TYPE_WIFI. A connected
     * mobile network or no active network both give false.
     */
    fun isWifiAvailable(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var wifiAvailable = false

        val activeNetwork = cm.activeNetworkInfo

        if (activeNetwork != null && activeNetwork.isConnected) {
            if (activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
                wifiAvailable = true
            }
        }

        return wifiAvailable
    }
}
