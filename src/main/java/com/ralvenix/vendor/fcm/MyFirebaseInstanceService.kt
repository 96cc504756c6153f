/*
 * On each Firebase token refresh, stores the new token as "gcm_id" in the "vendor_gcm"
 * preferences. If the "vendor" preferences mark the user as logged in, it also posts provider_id
 * and the token to the gcmupdate endpoint. The token is saved before the network call, so it is
 * kept locally even when the user is logged out or the post throws.
 */
package com.ralvenix.vendor.fcm

import android.content.ContentValues
import android.content.Context
import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.webservice.WebserviceImplementation

import java.util.ArrayList

import org.apache.http.message.BasicNameValuePair

class MyFirebaseInstanceService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {

        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token!!
        Log.d(ContentValues.TAG, "Refreshed token received")

        val pref = getSharedPreferences("vendor", Context.MODE_PRIVATE)
        val vendor_gcm = getSharedPreferences("vendor_gcm", Context.MODE_PRIVATE)
        var editor = vendor_gcm.edit()
        editor.putString("gcm_id",refreshedToken)
        // apply writes in the background and does not wait for the disk write to finish.
        editor.apply()

        try {
            // A logged-out user only gets the local copy of the token.
            if(pref.getBoolean("isLogin",false)) {
                val wsTask = WebserviceImplementation()
                val params = ArrayList<BasicNameValuePair>(2)
                // provider_id is stored with putInt at login; it is sent as 0 if it was never stored.
                params.add(BasicNameValuePair("provider_id", pref.getInt("provider_id", 0).toString()))
                params.add(BasicNameValuePair("token", refreshedToken))
                // Any exception from building or sending the request is caught and dropped, so a
                // refresh never crashes the service.
                wsTask.postService(AppConstant.appUrl+"v1/providers/gcmupdate",params)
            }
        }catch (e:Exception){

        }
    }
}
