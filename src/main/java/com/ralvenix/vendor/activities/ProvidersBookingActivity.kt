/*
 * Shows a provider's bookings from a web service and lets the provider start or complete a duty
 * with a meter reading, or cancel a booking. BookingListAsyncTask fetches the list, keeps any
 * penalty amount, and builds a BookingListAdapter that calls back into this activity through
 * dutyBooking and cancelBooking. Those callbacks open confirmation dialogs, and the dialogs launch
 * DutyStatusAsyncTask or CancelBookingAsyncTask. Results from those tasks go through
 * showInfoAlert, whose OK button reloads the list when the server reported success. Every request
 * reads provider_id from the "vendor" preferences at the moment it is sent, falling back to 0, so
 * onCreate must run before any of them.
 */
package com.ralvenix.vendor.activities

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast

import com.ralvenix.vendor.R
import com.ralvenix.vendor.adapter.BookingListAdapter
import com.ralvenix.vendor.adapter.BookingListAdapter.CancelBookingCallBack
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.FeatureBookingBean
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.webservice.WebserviceImplementation

import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject

class ProvidersBookingActivity : AppCompatActivity(), CancelBookingCallBack {
    /**
     * Adapter callback for a duty change; requestStatus only chooses the dialog wording in
     * showAlert: 2 gives the start wording, any other value the complete wording.
     */
    override fun dutyBooking(requestId: Long, requestStatus: Long) {
        showAlert(requestId, requestStatus)
    }

    /**
     * Null until onCreate assigns it; every later read uses !!, so a callback arriving before
     * onCreate would throw.
     */
    var sharedVendor: SharedPreferences? = null
    var cancelBookingCallBack: CancelBookingCallBack? = null

    /**
     * provider_id is read when the button is pressed, not when the list was loaded; a missing key
     * sends "0".
     */
    override fun cancelBooking(requestId: Long) {
        showCancelAlert(requestId, sharedVendor!!.getInt("provider_id", 0).toString())
    }

    /**
     * Written by each list load whose response contains "penalty" and never reset, so a load
     * without it keeps the previous amount; shown in the cancel warning.
     */
    var penaltyAmnt: Int? = 0


    /**
     * Asks for a meter reading and confirmation before posting a duty status change for requestId.
     */
    fun showAlert(requestId: Long, requestStatus: Long) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.item_meter, null)
        val editMeter = view.findViewById<EditText>(R.id.contextId)
        builder.setView(view)
        if (requestStatus == 2L) {
            builder.setMessage("Are you going to start duty now ?")
        } else {
            builder.setMessage("Are you going to complete duty now ?")
        }

        builder.setCancelable(false)
        // AlertDialog buttons dismiss the dialog after this handler runs, so a blank or
        // whitespace-only entry shows the toast and closes the dialog; the provider must open it
        // again from the list.
        builder.setPositiveButton("Yes") { dialog, which ->
            if (editMeter.text.isNullOrBlank()) {
                Toast.makeText(this, "Please enter your meter duty", Toast.LENGTH_SHORT).show()
            } else {
                // The reading is sent as typed text, with no check that it is a number.
                DutyStatusAsyncTask(this@ProvidersBookingActivity, requestId, sharedVendor!!.getInt("provider_id", 0).toString(), editMeter.text.toString()).execute()
            }
        }
        builder.setNegativeButton("No") { dialog, which ->
            dialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }
    fun showCancelAlert(requestId: Long, provider_id: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_warning))
        builder.setCancelable(false)
        // Formats the warning with the last loaded penalty, which is 0 if no load has supplied one
        // yet.
        builder.setMessage(getString(R.string.app_cancelbooking, penaltyAmnt))
        builder.setPositiveButton("YES") { dialog, which ->
            CancelBookingAsyncTask(this@ProvidersBookingActivity, requestId, provider_id).execute()
        }
        builder.setNegativeButton("NO") { dialog, which ->
            dialog.cancel()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Shows a server message; only when status is true does OK start a fresh list load, which
     * replaces the current adapter. With status false the dialog just closes.
     */
    fun showInfoAlert(message: String, status: Boolean) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton("OK") { dialog, which ->
            if (status)
                BookingListAsyncTask(this@ProvidersBookingActivity, sharedVendor!!.getInt("provider_id", 0).toString(), findViewById<RecyclerView>(R.id.recyclerId)).execute()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain R.id.toolbar and R.id.recyclerId, because both are looked up by
        // id here and in each list reload.
        setContentView(R.layout.app_bar_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)

        // This must be set before the first list load, because every adapter built in
        // BookingListAsyncTask receives this field.
        cancelBookingCallBack = this
        sharedVendor = getSharedPreferences("vendor", Context.MODE_PRIVATE)

        // The first list load runs only after sharedVendor is assigned, since it reads provider_id
        // through it.
        onRefreshItems()
    }

    /**
     * Each call starts an independent task with its own progress dialog; whichever finishes sets
     * the adapter it built.
     */
    private fun onRefreshItems() {
        BookingListAsyncTask(this@ProvidersBookingActivity, sharedVendor!!.getInt("provider_id", 0).toString(), findViewById<RecyclerView>(R.id.recyclerId)).execute()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.main_menu, menu)


        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_refresh) {
            onRefreshItems()
            return true
        } else if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Posts a cancellation for one request and reports the server's answer through showInfoAlert.
     */
    private inner class CancelBookingAsyncTask(var context: Context, var requestId: Long, var provider_id: String) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null
        override fun doInBackground(vararg params: Void): String? {
            val implementation = WebserviceImplementation()
            val nameValuePairs = ArrayList<BasicNameValuePair>(2)
            nameValuePairs.add(BasicNameValuePair("provider_id", provider_id))
            nameValuePairs.add(BasicNameValuePair("request_id", requestId.toString()))
            // Returns whatever postService gives back; a null result makes onPostExecute show
            // nothing at all.
            return implementation.postService(AppConstant.appUrl + "v1/providers/cancelrequest", nameValuePairs)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Shown before the background work starts; outside touches cannot close it, so the
            // provider waits for the response.
            this.progressDialog = ProgressDialog(context)
            this.progressDialog!!.show()
            this.progressDialog!!.setCanceledOnTouchOutside(false)
            this.progressDialog!!.setMessage("Please wait...")
        }


        override fun onPostExecute(data: String?) {
            super.onPostExecute(data)
            if (this.progressDialog != null) {
                if (this.progressDialog!!.isShowing) {
                    this.progressDialog!!.dismiss()
                }
            }
            if (data != null) {
                try {
                    val response = JSONObject(data)
                    // This endpoint's human-readable text is under "data"; a missing "data" or
                    // "status" key lands in the catch and shows "Connection Error".
                    val message = response.getString("data")
                    var status = response.getBoolean("status")

                    // The message is shown even when status is false, but then no reload follows.
                    showInfoAlert(message, status)
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }

            }
        }
    }


    /**
     * Fetches all requests for the provider, records the penalty amount, and installs a new
     * adapter on the given RecyclerView.
     */
    private inner class BookingListAsyncTask internal constructor(var context: Context, var provider_id: String, var recyclerView: RecyclerView) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null
        override fun doInBackground(vararg params: Void): String? {
            val implementation = WebserviceImplementation()
            // GET request with provider_id passed as a query parameter; a null result skips all UI
            // updates except closing the progress dialog.
            return implementation.getService(AppConstant.appUrl + "v1/providers/requestsbyprovider?provider_id=" + provider_id)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            this.progressDialog = ProgressDialog(context)
            this.progressDialog!!.show()
            this.progressDialog!!.setCanceledOnTouchOutside(false)
            this.progressDialog!!.setMessage("Please wait...")
        }

        override fun onPostExecute(data: String?) {
            super.onPostExecute(data)
            if (this.progressDialog != null) {
                if (this.progressDialog!!.isShowing) {
                    this.progressDialog!!.dismiss()
                }
            }
            if (data != null) {
                try {
                    val response = JSONObject(data)
                    val bookingList = ArrayList<FeatureBookingBean>()

                    // The penalty block is optional; when present, its "amount" must be an int or
                    // parsing fails for the whole response.
                    if (response.has("penalty")) {
                        val jsonObject = response.getJSONObject("penalty")
                        penaltyAmnt = jsonObject.getInt("amount")
                    }
                    // Every key read below must be present with a compatible type. A JSONException is
                    // thrown otherwise, so one malformed entry stops the whole list from loading and
                    // shows "Connection Error". An empty array shows an empty list.
                    val array = response.getJSONArray("data")
                    for (i in 0 until array.length()) {
                        val jsonObject = array.getJSONObject(i)

                        var request_id = jsonObject.getLong("request_id")
                        var request_status_id = jsonObject.getLong("request_status_id")
                        var start_date = jsonObject.getString("start_date")
                        var request_status_color_code = jsonObject.getString("request_status_color_code")
                        var request_status_name = jsonObject.getString("request_status_name")
                        var pick_up_time = jsonObject.getString("pickup_time")
                        var request_type = jsonObject.getString("request_type")
                        var approx_km = jsonObject.getInt("approx_km")
                        var pickup_address = jsonObject.getString("pickup_address")
                        var provider_rate = jsonObject.getInt("provider_rate")
                        var walker_rate = jsonObject.getInt("walker_rate")
                        var source_city = jsonObject.getString("source_city")
                        var cab_type = jsonObject.getString("cab_type")
                        var destination_city = jsonObject.getString("destination_city")
                        var upper_category_order = jsonObject.getInt("upper_category_order")
                        var driver_name = jsonObject.getString("driver_name")
                        var driver_mobile = jsonObject.getString("driver_mobile")
                        var cab_plate_number = jsonObject.getString("cab_plate_number")
                        var fare_type = jsonObject.getString("fare_type")
                        var p_rpk = jsonObject.getString("p_rpk")

                        // The argument order here must match the FeatureBookingBean constructor
                        // exactly, since many neighbouring parameters share the types String or
                        // Int.
                        val bookingBean = FeatureBookingBean(request_id, request_status_id, request_status_name, request_status_color_code, start_date, pick_up_time, request_type, approx_km, pickup_address, provider_rate, walker_rate, source_city, cab_type, destination_city, upper_category_order, driver_name, driver_mobile, cab_plate_number, fare_type, p_rpk)

                        bookingList.add(bookingBean)

                    }
                    // Receives the cancelBookingCallBack field, which is this activity, so button
                    // presses in the list route back to dutyBooking and cancelBooking.
                    val bookingListAdapter = BookingListAdapter(context, bookingList, cancelBookingCallBack)
                    // A new layout manager and adapter are set on every load, replacing the
                    // previous list rather than updating it.
                    recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    recyclerView.adapter = bookingListAdapter

                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    /**
     * Posts a trip status change with the entered meter reading for one request.
     */
    private inner class DutyStatusAsyncTask internal constructor(var context: Context, var requestId: Long, var provider_id: String, var meterduty: String) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null
        override fun doInBackground(vararg params: Void): String? {
            val implementation = WebserviceImplementation()
            val nameValuePairs = ArrayList<BasicNameValuePair>(2)
            nameValuePairs.add(BasicNameValuePair("provider_id", provider_id))
            nameValuePairs.add(BasicNameValuePair("request_id", requestId.toString()))
            nameValuePairs.add(BasicNameValuePair("meter_reading", meterduty))
            // The server decides whether this starts or completes the duty; the request carries no
            // status value, only the provider, request and reading.
            return implementation.postService(AppConstant.appUrl + "v1/providers/trip", nameValuePairs)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            this.progressDialog = ProgressDialog(context)
            this.progressDialog!!.show()
            this.progressDialog!!.setCanceledOnTouchOutside(false)
            this.progressDialog!!.setMessage("Please wait...")
        }

        override fun onPostExecute(data: String?) {
            super.onPostExecute(data)
            if (this.progressDialog != null) {
                if (this.progressDialog!!.isShowing) {
                    this.progressDialog!!.dismiss()
                }
            }
            if (data != null) {
                try {
                    val response = JSONObject(data)
                    // Unlike the cancel endpoint, this response carries its text under "message".
                    val message = response.getString("message")
                    var status = response.getBoolean("status")
                    // When status is false nothing is shown and the list is not reloaded, so a
                    // rejected change gives the provider no feedback.
                    if (status) {
                        showInfoAlert(message, status)
                    }
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
