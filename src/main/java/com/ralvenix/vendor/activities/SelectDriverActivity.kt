/*
 * Lets a vendor pick one of their cabs and one of their drivers for a booking request, then sends
 * that pairing to the server. onCreate copies the booking details from intent extras and the
 * provider_id from the "vendor" shared preferences into fields, fills the header text, and starts
 * DetailsAsyncTask. That task loads the provider's cars and drivers into two spinners, each list
 * starting with a placeholder whose id is 0. Spinner selections write cabId, driverId, driverName
 * and driverMob on the activity, and showBookingSummary reads them back. The accept button needs
 * both ids non-zero, asks for confirmation, and then PairProviderAsyncTask posts the ids.
 */
package com.ralvenix.vendor.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.ralvenix.vendor.R
import com.ralvenix.vendor.adapter.CarAdapter
import com.ralvenix.vendor.adapter.DriverAdapter
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.Detail
import com.ralvenix.vendor.models.Driver
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.webservice.WebserviceImplementation

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_selected_driver.*
import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject

/**
 * The fields are shared state. The inner task classes and the click listeners read and write them
 * directly, so a value set by a spinner listener is the one a later pairing request sends.
 */
class SelectDriverActivity : AppCompatActivity() {
    var vendorSharedPreferences: SharedPreferences? = null
    /**
     * This is 0 when the preference key is absent. It is sent both as the details query parameter
     * and as the pairing form field.
     */
    var providerId: Int = 0
    /**
     * 0 means no cab is chosen. Only the car spinner listener changes it, and choosing the
     * placeholder at index 0 sets it back to 0.
     */
    var cabId: Int = 0
    /**
     * Follows the same rule as cabId: 0 means no driver is chosen, and only the driver spinner
     * listener sets it.
     */
    var driverId: Int = 0
    var driverName: String? = null
    var driverMob: String? = null
    /**
     * Defaults to 0 when the extra is missing. It is used only as the request_id field of the
     * pairing post.
     */
    var request_id: Long = 0
    var cab_type: String? = null
    var request_type: String? = null
    var source_city: String? = null
    var pickup_address: String? = null
    var destination_city: String? = null
    var pickup_time: String? = null
    var start_date: String? = null
    var end_date: String? = null
    var fareType: String? = null
    var specialinstructions: String? = null
    var carList: ArrayList<Detail>? = null
    var driverList: ArrayList<Driver>? = null
    /**
     * Read from the intent and appended to the details URL, so it decides which cars and drivers
     * the server returns.
     */
    var upper_category_order: Int? = 0
    var provider_rate: Int? = 0
    var approx_km: Int? = 0
    var minkms: Int? = 0
    var tada: Int? = 0
    /**
     * Kept as a string and shown verbatim as the extra per-km rate in the summary.
     */
    var p_rpk: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selected_driver)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // getIntExtra returns a primitive with default 0, so this field and the other Int? fields
        // filled this way are never null after onCreate. The later minkms!! and tada!! therefore
        // cannot throw.
        upper_category_order = intent.getIntExtra("upper_category_order", 0)
        request_id = intent.getLongExtra("request_id", 0)
        // getStringExtra returns null for a missing extra. String concatenation then renders it as
        // the text "null" in the labels below.
        cab_type = intent.getStringExtra("cab_type")
        request_type = intent.getStringExtra("request_type")
        source_city = intent.getStringExtra("source_city")
        destination_city = intent.getStringExtra("destination_city")
        pickup_time = intent.getStringExtra("pickup_time")
        start_date = intent.getStringExtra("start_date")
        end_date = intent.getStringExtra("end_date")
        pickup_address = intent.getStringExtra("pickup_address")
        fareType = intent.getStringExtra("fare_type")
        provider_rate = intent.getIntExtra("provider_rate", 0)
        approx_km = intent.getIntExtra("approx_km", 0)
        p_rpk = intent.getStringExtra("p_rpk")
        specialinstructions = intent.getStringExtra("special_instructions")
        minkms = intent.getIntExtra("min_km", 0)
        tada = intent.getIntExtra("ta_da", 0)
        vendorSharedPreferences = getSharedPreferences("vendor", Context.MODE_PRIVATE)
        providerId = vendorSharedPreferences!!.getInt("provider_id", 0)
        // The two-argument Html.fromHtml with a mode flag exists from API 24 (N). Older devices
        // use the single-argument form. The same split is repeated for every HTML label in this
        // file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Only request_type sits inside the font tag, so it shows coloured and "from … to …"
            // stays plain. For example, "oneway", "Pune" and "Mumbai" give a coloured "oneway"
            // followed by " from Pune to Mumbai".
            item_info.setText(Html.fromHtml("<font color='#F77D0A'>" + request_type + "</font> from " + source_city + " to " + destination_city, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
        } else {
            item_info.setText(Html.fromHtml("<font color='#F77D0A'>" + request_type + "</font> from " + source_city + " to " + destination_city), TextView.BufferType.SPANNABLE)
        }
        // The comparison ignores case, so "Round Trip" matches too. A null request_type does not
        // match and falls to the Pickup Date branch.
        if (request_type.equals("round trip", true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newbookingdate.setText(Html.fromHtml("<b>Start Date:</b> " + start_date + " " + pickup_time, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                newbookingendDdate.setText(Html.fromHtml("<b>End Date:</b> " + end_date, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
            } else {
                newbookingdate.setText(Html.fromHtml("<b>Start Date:</b> " + start_date + " " + pickup_time), TextView.BufferType.SPANNABLE)
                newbookingendDdate.setText(Html.fromHtml("<b>End Date:</b> " + end_date), TextView.BufferType.SPANNABLE)
            }
            // The end-date row is made visible only in the round-trip branch; the else branch
            // never touches it.
            newbookingendDdate.visibility = View.VISIBLE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                newbookingdate.setText(Html.fromHtml("<b>Pickup Date:</b> " + start_date + " " + pickup_time, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
            } else {
                newbookingdate.setText(Html.fromHtml("<b>Pickup Date:</b> " + start_date + " " + pickup_time), TextView.BufferType.SPANNABLE)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pickup_info.setText(Html.fromHtml("<b>Pickup Address:</b> " + pickup_address + " " + source_city, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
        } else {
            pickup_info.setText(Html.fromHtml("<b>Pickup Address:</b> " + pickup_address + " " + source_city), TextView.BufferType.SPANNABLE)
        }
        cab_info.text = cab_type
        // Initial load. The same call is repeated from onActivityResult after a cab or driver is
        // added.
        do_DetailsAPI(providerId, selectCar, selectDriver)
        // Declared outside the listener so the lambda can assign it. A new builder and dialog are
        // created on each valid accept click.
        var builder: AlertDialog.Builder

        // The label of groupErrorId is set by DetailsAsyncTask.onPostExecute. The dispatch
        // compares that exact text, so the two strings here must match the ones assigned there.
        // Both screens are started with request code 1.
        groupErrorId.setOnClickListener(View.OnClickListener {
            if (groupErrorId.text.toString() == "Add A Driver") {
                val addDriver = Intent(this@SelectDriverActivity, AddDriverActivity::class.java)
                startActivityForResult(addDriver, 1)
            } else if (groupErrorId.text.toString() == "Add A Cab") {
                val addCab = Intent(this@SelectDriverActivity, AddCabActivity::class.java)
                startActivityForResult(addCab, 1)
            }

        })
        acceptrequest.setOnClickListener(View.OnClickListener {
            // cabId is checked first, so when neither is chosen only "Select a cab" is shown. The
            // inner driver check is reached only when a cab is already set.
            if (cabId == 0 || driverId == 0) {
                if (cabId == 0) {
                    Toast.makeText(this@SelectDriverActivity, "Select a cab", Toast.LENGTH_LONG).show()
                } else if (driverId == 0) {
                    Toast.makeText(this@SelectDriverActivity, "Select a driver", Toast.LENGTH_LONG).show()
                }
            } else {
                builder = AlertDialog.Builder(this@SelectDriverActivity)
                builder.setTitle(R.string.app_important)
                builder.setMessage(R.string.title_1)
                // PairProviderAsyncTask reads cabId and driverId when doInBackground runs, so it
                // sends the selection current at that moment.
                builder.setPositiveButton("Ok") { dialog, which ->
                    dialog.cancel()
                    PairProviderAsyncTask(this@SelectDriverActivity).execute()
                }
                builder.setNegativeButton("Cancel") { dialog, which ->
                    dialog.cancel()
                }
                builder.show()
            }

        })
    }

    /**
     * Request codes 1 and 2 both reload the cars and drivers when the result is RESULT_OK. Both
     * startActivityForResult calls in this file use code 1. Any other code, or a cancelled result,
     * leaves the lists as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                do_DetailsAPI(providerId, selectCar, selectDriver)
            }
            2 -> if (resultCode == Activity.RESULT_OK) {
                do_DetailsAPI(providerId, selectCar, selectDriver)
            }
        }
    }

    /**
     * Creates a new task on each call, because an AsyncTask instance can be executed only once.
     */
    private fun do_DetailsAPI(providerId: Int?, selectCar: Spinner, selectDriver: Spinner) {
        DetailsAsyncTask(this@SelectDriverActivity, providerId, selectCar, selectDriver).execute()
    }

    /**
     * Declared inner so it can read upper_category_order and write carList, driverList and the
     * selection fields of the enclosing activity.
     */
    inner class DetailsAsyncTask(var context: Context, var providerId: Int?, var selectCar: Spinner, var selectDriver: Spinner) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Void): String? {
            // For example, providerId 5 and upper_category_order 2 give appUrl +
            // "v1/providers/details?provider_id=5&upper_category_order=2". The raw response is
            // logged and then returned to onPostExecute.
            return WebserviceImplementation().getService(AppConstant.appUrl + "v1/providers/details?provider_id=" + providerId + "&upper_category_order=" + upper_category_order)
                    .also { Log.d("OTP => ", it) }
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is up while the request is in
         * flight.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            // progressDialog is non-null here because onPreExecute always runs before
            // onPostExecute on the same task.
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            // The response must contain both "cars" and "drivers" arrays; getJSONArray throws
            // JSONException if either key is missing. The same applies to each getInt/getString on
            // the entries. Such a body, or none, shows "Connection Error".
            try {
                val rootObject = JSONObject(s)
                carList = ArrayList()
                // The placeholder cab sits at index 0 with cab_id 0. Spinner positions equal list
                // indexes, so real cars start at position 1.
                val detail = Detail(0, 0, "Select a Cab", "", 0)
                carList!!.add(detail)
                // carList is replaced before parsing. If parsing fails partway, the field holds
                // the placeholder plus any cars read so far, while the spinners keep their
                // previous adapters.
                val carsArray = rootObject.getJSONArray("cars")
                val driversArray = rootObject.getJSONArray("drivers")
                for (i in 0 until carsArray.length()) {
                    val jsonObject = carsArray.getJSONObject(i)
                    val cab_id = jsonObject.getInt("cab_id")
                    val model_name = jsonObject.getString("model_name")
                    val reg_number = jsonObject.getString("reg_number")
                    val cab_model_id = jsonObject.getInt("cab_model_id")
                    // The JSON key is "is_verify". Its value becomes the last Detail constructor
                    // argument.
                    val is_verified = jsonObject.getInt("is_verify")
                    val details = Detail(cab_id, cab_model_id, model_name, reg_number, is_verified)
                    carList!!.add(details)
                }
                driverList = ArrayList()
                // The placeholder uses driver_id 0, matching the "nothing chosen" test in the accept
                // handler and in showBookingSummary.
                val driver = Driver(0, "Select a driver", "", 0)
                driverList!!.add(driver)
                for (i in 0 until driversArray.length()) {
                    val jsonObject = driversArray.getJSONObject(i)
                    val name = jsonObject.getString("name")
                    val driver_id = jsonObject.getInt("driver_id")
                    val mobile = jsonObject.getString("mobile")
                    val is_verified = jsonObject.getInt("is_verify")
                    val driverDetails = Driver(driver_id, name, mobile, is_verified)
                    driverList!!.add(driverDetails)
                }
                // The adapter and the listener below use the same driverList instance, so position
                // i in the spinner is driverList[i].
                val driverAdapter = DriverAdapter(context, driverList)
                selectDriver.adapter = driverAdapter
                selectDriver.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                    // Copies the chosen driver's id, name and mobile into the activity and then
                    // redraws the summary. Choosing the placeholder sets driverId to 0, which
                    // hides the summary.
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        driverId = driverList!![position].driver_id
                        driverName = driverList!![position].name
                        driverMob = driverList!![position].driverMobile
                        showBookingSummary()

                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
                val carAdapter = CarAdapter(context, carList)
                selectCar.adapter = carAdapter
                selectCar.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                    // Only the id is stored for a cab. The summary shows driver details but no cab
                    // details.
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        cabId = carList!![position].cab_id
                        showBookingSummary()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
                // A size of 1 means only the placeholder is present, so the server returned no
                // entries. Drivers are checked first: with zero cars and zero drivers the label
                // reads "Add A Driver", and after one is added the reload shows "Add A Cab".
                if (driverList!!.size == 1 || carList!!.size == 1) {
                    viewgroupItems.visibility = View.GONE
                    viewgroupdriver.visibility = View.GONE
                    groupError.visibility = View.VISIBLE
                    if (driverList!!.size == 1) {
                        // This text is what the groupErrorId click handler compares to choose
                        // AddDriverActivity.
                        groupErrorId.text = "Add A Driver"
                    } else if (carList!!.size == 1) {
                        groupErrorId.text = "Add A Cab"
                    }
                } else {
                    // The summary group stays hidden until showBookingSummary sees both a cab and a driver
                    // chosen.
                    viewgroupItems.visibility = View.GONE
                    // With at least one real cab and one real driver, viewgroupdriver is shown and
                    // the error group is hidden.
                    viewgroupdriver.visibility = View.VISIBLE
                    groupError.visibility = View.GONE
                }
            } catch (e: Exception) {
                // Catches JSON errors and any failure from a null body, and shows the same message
                // for all of them.
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }
        }

        // Shows the booking summary once both a cab and a driver are chosen, otherwise hides it
        fun showBookingSummary() {

            // Called from both spinner listeners, so it reflects the latest pair. It shows the
            // summary only when neither id is the placeholder 0.
            if (cabId != 0 && driverId != 0) {
                viewgroupItems.visibility = View.VISIBLE
                // There are three cases: "oneway", "round trip" (both ignoring case), and a final
                // else that renders exactly like oneway. Only the round-trip layout adds the Min
                // KM and TADA rows.
                if (request_type!!.equals("oneway", true)) {
                    onewayItem.visibility = View.VISIBLE
                    roundItem.visibility = View.GONE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The currency text comes from R.string.rs. For example, a provider_rate
                        // of 1500 renders as a bold "Vendor Rate :" followed by that text and "
                        // 1500".
                        vendor_rate.setText(Html.fromHtml("<b>Vendor Rate :</b> " + context.getString(R.string.rs) + " " + provider_rate, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        drivername.setText(Html.fromHtml("<b>Driver Name :</b> " + driverName, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        drivermobile.setText(Html.fromHtml("<b>Driver Mobile :</b> " + driverMob, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        kmlimit.setText(Html.fromHtml("<b>KM Limit :</b> " + approx_km + " km", Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        // This is set as plain text, not HTML. For example, a fareType of "Toll
                        // extra" shows as "(*Toll extra)".
                        included.text = "(*" + fareType + ")"
                        extras.setText(Html.fromHtml("<b>Extra RPK :</b> " + context.getString(R.string.rs) + " " + p_rpk + " per km", Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        // A Kotlin null and the literal text "null" in any case both hide the row.
                        // Any other value, including an empty string, is shown.
                        if (specialinstructions != null && !specialinstructions.equals("null", true)) {
                            special_instructions.setText(Html.fromHtml("<b>Special Instructions :</b> " + specialinstructions, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        } else {
                            special_instructions.visibility = View.GONE
                        }
                    } else {
                        vendor_rate.setText(Html.fromHtml("<b>Vendor Rate :</b> " + context.getString(R.string.rs) + " " + provider_rate), TextView.BufferType.SPANNABLE)
                        drivername.setText(Html.fromHtml("<b>Driver Name :</b> " + driverName), TextView.BufferType.SPANNABLE)
                        drivermobile.setText(Html.fromHtml("<b>Driver Mobile :</b> " + driverMob), TextView.BufferType.SPANNABLE)
                        kmlimit.setText(Html.fromHtml("<b>KM Limit :</b> " + approx_km + " km"), TextView.BufferType.SPANNABLE)
                        included.text = "(*" + fareType + ")"
                        extras.setText(Html.fromHtml("<b>Extra RPK :</b> " + context.getString(R.string.rs) + " " + p_rpk + " per km"), TextView.BufferType.SPANNABLE)
                        if (specialinstructions != null && !specialinstructions.equals("null", true)) {
                            special_instructions.setText(Html.fromHtml("<b>Special Instructions :</b> " + specialinstructions), TextView.BufferType.SPANNABLE)
                        } else {
                            special_instructions.visibility = View.GONE
                        }
                    }
                } else if (request_type!!.equals("round trip", true)) {
                    onewayItem.visibility = View.GONE
                    roundItem.visibility = View.VISIBLE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        roundvendor_rate.setText(Html.fromHtml("<b>Vendor Rate :</b> " + context.getString(R.string.rs) + " " + provider_rate, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        rounddrivername.setText(Html.fromHtml("<b>Driver Name :</b> " + driverName, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        rounddrivermobile.setText(Html.fromHtml("<b>Driver Mobile :</b> " + driverMob, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        roundkmlimit.setText(Html.fromHtml("<b>KM Limit :</b> " + approx_km + " km", Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        roundincluded.text = "(*" + fareType + ")"
                        roundextras.setText(Html.fromHtml("<b>Extra RPK :</b> " + context.getString(R.string.rs) + " " + p_rpk + " per km", Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        if (specialinstructions != null && !specialinstructions.equals("null", true)) {
                            roundspecial_instructions.setText(Html.fromHtml("<b>Special Instructions :</b> " + specialinstructions, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        } else {
                            roundspecial_instructions.visibility = View.GONE
                        }
                        // For example, minkms 250 renders a bold "Min KM :" followed by " 250 km
                        // per day". The TADA row below formats tada the same way, with the
                        // currency text in front.
                        roundmin_km.setText(Html.fromHtml("<b>Min KM :</b> " + minkms!! + " km per day", Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        roundta_da.setText(Html.fromHtml("<b>TADA :</b> " + context.getString(R.string.rs) + " " + tada!! + " per day", Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                    } else {
                        roundvendor_rate.setText(Html.fromHtml("<b>Vendor Rate :</b> " + context.getString(R.string.rs) + " " + provider_rate), TextView.BufferType.SPANNABLE)
                        rounddrivername.setText(Html.fromHtml("<b>Driver Name :</b> " + driverName), TextView.BufferType.SPANNABLE)
                        rounddrivermobile.setText(Html.fromHtml("<b>Driver Mobile :</b> " + driverMob), TextView.BufferType.SPANNABLE)
                        roundkmlimit.setText(Html.fromHtml("<b>KM Limit :</b> " + approx_km + " km"), TextView.BufferType.SPANNABLE)
                        roundincluded.text = "(*" + fareType + ")"
                        roundextras.setText(Html.fromHtml("<b>Extra RPK :</b> " + context.getString(R.string.rs) + " " + p_rpk + " per km"), TextView.BufferType.SPANNABLE)
                        if (specialinstructions != null && !specialinstructions.equals("null", true)) {
                            roundspecial_instructions.setText(Html.fromHtml("<b>Special Instructions :</b> " + specialinstructions), TextView.BufferType.SPANNABLE)
                        } else {
                            roundspecial_instructions.visibility = View.GONE
                        }
                        roundmin_km.setText(Html.fromHtml("<b>Min KM :</b> " + minkms!! + " km per day"), TextView.BufferType.SPANNABLE)
                        roundta_da.setText(Html.fromHtml("<b>TADA :</b> " + context.getString(R.string.rs) + " " + tada!! + " per day"), TextView.BufferType.SPANNABLE)
                    }
                } else {
                    // This is the fallback for any other request_type value. It fills the same
                    // oneway views with the same content.
                    onewayItem.visibility = View.VISIBLE
                    roundItem.visibility = View.GONE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        vendor_rate.setText(Html.fromHtml("<b>Vendor Rate :</b> " + context.getString(R.string.rs) + " " + provider_rate, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        drivername.setText(Html.fromHtml("<b>Driver Name :</b> " + driverName, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        drivermobile.setText(Html.fromHtml("<b>Driver Mobile :</b> " + driverMob, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        kmlimit.setText(Html.fromHtml("<b>KM Limit :</b> " + approx_km + " km", Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        included.text = "(*" + fareType + ")"
                        extras.setText(Html.fromHtml("<b>Extra RPK :</b> " + context.getString(R.string.rs) + " " + p_rpk + " per km", Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        if (specialinstructions != null && !specialinstructions.equals("null", true)) {
                            special_instructions.setText(Html.fromHtml("<b>Special Instructions :</b> " + specialinstructions, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE)
                        } else {
                            special_instructions.visibility = View.GONE
                        }
                    } else {
                        vendor_rate.setText(Html.fromHtml("<b>Vendor Rate :</b> " + context.getString(R.string.rs) + " " + provider_rate), TextView.BufferType.SPANNABLE)
                        drivername.setText(Html.fromHtml("<b>Driver Name :</b> " + driverName), TextView.BufferType.SPANNABLE)
                        drivermobile.setText(Html.fromHtml("<b>Driver Mobile :</b> " + driverMob), TextView.BufferType.SPANNABLE)
                        kmlimit.setText(Html.fromHtml("<b>KM Limit :</b> " + approx_km + " km"), TextView.BufferType.SPANNABLE)
                        included.text = "(*" + fareType + ")"
                        extras.setText(Html.fromHtml("<b>Extra RPK :</b> " + context.getString(R.string.rs) + " " + p_rpk + " per km"), TextView.BufferType.SPANNABLE)
                        if (specialinstructions != null && !specialinstructions.equals("null", true)) {
                            special_instructions.setText(Html.fromHtml("<b>Special Instructions :</b> " + specialinstructions), TextView.BufferType.SPANNABLE)
                        } else {
                            special_instructions.visibility = View.GONE
                        }
                    }
                }
            } else {
                // Reached when either id is 0, for example after the user switches a spinner back
                // to its placeholder.
                viewgroupItems.visibility = View.GONE
            }

        }
    }

    /**
     * Sends the chosen pairing. It is started only from the confirmation dialog, after the accept
     * handler has checked that both ids are non-zero.
     */
    inner class PairProviderAsyncTask(var context: Context) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Void): String? {
            val implementation = WebserviceImplementation()
            // These are form pairs for the POST body. The 4 is only the initial capacity of the
            // list.
            val list = ArrayList<BasicNameValuePair>(4)
            list.add(BasicNameValuePair("provider_id", providerId.toString()))
            list.add(BasicNameValuePair("request_id", request_id.toString()))
            list.add(BasicNameValuePair("cab_id", cabId.toString()))
            list.add(BasicNameValuePair("driver_id", driverId.toString()))
            // For example, providerId 5, request_id 1001, cabId 12 and driverId 7 post
            // provider_id=5, request_id=1001, cab_id=12 and driver_id=7 to
            // "v1/providers/pairprovider".
            return implementation.postService(AppConstant.appUrl + "v1/providers/pairprovider", list)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            // A null result, invalid JSON, or a body without "status" all end in "Connection
            // Error". A false status with no "message" key also lands in the JSONException catch.
            if (result != null) {
                try {
                    Log.d("Result", result)
                    val rootObject = JSONObject(result)
                    val status = rootObject.getBoolean("status")
                    if (status) {
                        val main_intent = Intent(context, MainActivity::class.java)
                        // CLEAR_TASK works only together with NEW_TASK. With both, the current
                        // task, including this activity, is cleared and MainActivity becomes its
                        // root.
                        main_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(main_intent)
                    } else {
                        // The server's message is shown verbatim, and the user stays on this
                        // screen to retry or change the selection.
                        val message = rootObject.getString("message")
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }

        }
    }
}
