/*
 * Reports the provider's position to the server as a scheduled job. onStartJob reads provider_id
 * from the job extras and starts a thread that takes the last known GPS fix, falling back to the
 * network provider. If there is a fix, it posts provider_id, latitude and longitude as form fields
 * to locationupdate. Whatever happens, the finally block tells the scheduler the run is over.
 */
package com.ralvenix.vendor.services

import android.annotation.SuppressLint
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import android.location.LocationManager
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.webservice.WebserviceImplementation
import org.apache.http.message.BasicNameValuePair

/**
 * The periodic job LoginActivity schedules: posts the provider's last known location to the
 * server, off the main thread, then finishes the job.
 */
class LocationService : JobService() {

    /**
     * The suppression only silences the lint check; no permission is checked here.
     */
    @SuppressLint("MissingPermission")
    override fun onStartJob(params: JobParameters): Boolean {
        val providerId = params.extras.getString("provider_id")
        Thread {
            try {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // The network provider is asked only when GPS has no last known fix.
                val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                // With no fix, nothing is posted, but the job is still finished.
                if (location != null) {
                    val list = ArrayList<BasicNameValuePair>(3)
                    list.add(BasicNameValuePair("provider_id", providerId))
                    list.add(BasicNameValuePair("latitude", location.latitude.toString()))
                    list.add(BasicNameValuePair("longitude", location.longitude.toString()))
                    WebserviceImplementation().postService(AppConstant.appUrl + "v1/providers/locationupdate", list)
                }
            } finally {
                // false means this run is not retried; it is called from the thread, after the
                // post, even if the post throws.
                jobFinished(params, false)
            }
        }.start()
        // true tells the scheduler the work goes on after this method returns, until jobFinished
        // is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return true
    }
}
