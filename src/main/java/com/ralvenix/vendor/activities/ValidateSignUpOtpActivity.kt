/*
 * Drives the OTP step of vendor sign-up: the registration fields and the expected code arrive as
 * intent extras, and the typed code is checked against the expected one before anything is sent to
 * the server. A matching code starts RegisterAsyncTask, which posts the registration and opens
 * LoginActivity only when the server reports success. A 25-second countdown keeps the resend
 * controls hidden; ResendAsyncTask asks the server for a fresh code, replaces the expected code in
 * the shared otp field and restarts the countdown. While the screen is resumed, a local broadcast
 * with action "otp" fills the input field.
 */
package com.ralvenix.vendor.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.ralvenix.vendor.R
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.utils.Utilities
import com.ralvenix.vendor.webservice.WebserviceImplementation

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_otp.*

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class ValidateSignUpOtpActivity : AppCompatActivity() {
    /**
     * The code the user must type. It starts from the "otp" extra, or 0 when that extra is absent.
     * A successful resend overwrites it, so an older code stops matching.
     */
    var otp: Int? = 0
    var cardsendbtn: CardView? = null
    var otpresend: TextView? = null

    var otpresendtitle: TextView? = null
    var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        setSupportActionBar(toolbar)
        val vendorName = intent.getStringExtra("name")
        val vendorMobile = intent.getStringExtra("mobile")
        val vendorPassword = intent.getStringExtra("password")
        val agencyName = intent.getStringExtra("agencyname")
        val vendorAddress = intent.getStringExtra("address")
        val vendorCity = intent.getStringExtra("city")
        val profile_photo = intent.getStringExtra("profile_photo")
        val id_proof = intent.getStringExtra("id_proof")

        otp = intent.getIntExtra("otp", 0)
        cardsendbtn = findViewById(R.id.cardsendbtn)
        otpresendtitle = findViewById(R.id.otpresendtitle)
        otpresend = findViewById(R.id.otpresend)

        // 25000 ms with 1000 ms ticks gives about 25 updates of the wait text before onFinish
        // shows the resend controls again.
        countDownTimer = timer(25000, 1000)
        countDownTimer!!.start()
        cardsendbtn!!.setOnClickListener {
            // The views are passed in so the task's own countdown can hide and show the same
            // controls after a resend.
            ResendAsyncTask(this, vendorMobile, cardsendbtn, otpresendtitle, otpresend).execute()
        }
        signupBtn.setOnClickListener {

            // Blank input stops here, before parseInt, and the error is shown on the surrounding
            // input layout.
            if (otpNumber.text.toString().trim().isBlank()) {
                input_vendorotp.isErrorEnabled = true
                input_vendorotp.error = "Please enter correct otp"

                return@setOnClickListener
            }
            // The comparison is on the parsed number, so typing "0123" matches an expected otp of
            // 123.
            val otpposted = Integer.parseInt(otpNumber.text.toString())

            if (otp == null || otp != otpposted) {
                input_vendorotp.isErrorEnabled = true
                input_vendorotp.error = "Invalid otp"

                return@setOnClickListener
            }

            // The expected code is sent, and at this point it equals the typed value. Leading
            // zeros are dropped, so an entry of "0123" is sent as "123".
            val otp_number = otp.toString()
            do_providerAPI(vendorName, vendorMobile, vendorPassword, agencyName, vendorAddress, vendorCity, otp_number, profile_photo, id_proof)

        }
    }

    /**
     * onTick shows the remaining time and hides both resend views, and onFinish reverses this. The
     * resend card can only be used once a countdown has finished.
     */
    private fun timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
        return object : CountDownTimer(millisInFuture, countDownInterval) {

            override fun onTick(millisUntilFinished: Long) {
                otpresendtitle!!.visibility = View.VISIBLE
                cardsendbtn!!.visibility = View.INVISIBLE
                otpresend!!.visibility = View.INVISIBLE
                // For example, 24890 ms left truncates to 24 seconds, giving "Please wait for OTP
                // 24 seconds". With 5 seconds left, %02d pads the value to "05".
                otpresendtitle!!.setText(timeString(millisUntilFinished))
            }

            override fun onFinish() {
                otpresendtitle!!.visibility = View.INVISIBLE
                cardsendbtn!!.visibility = View.VISIBLE
                otpresend!!.visibility = View.VISIBLE
            }
        }
    }

    private fun timeString(millisUntilFinished: Long): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
        return String.format(
                Locale.getDefault(),
                "Please wait for OTP %02d seconds", seconds)
    }

    /**
     * Copies the broadcast's "message" extra straight into the OTP field. The user still has to
     * press sign-up for it to be checked.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action!!.equals("otp", ignoreCase = true)) {
                val message = intent.getStringExtra("message")
                otpNumber.setText(message)
            }
        }
    }

    /**
     * Registering here and unregistering in onPause means broadcasts reach the field only while
     * this screen is in the foreground.
     */
    override fun onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                IntentFilter("otp"))
        super.onResume()
    }


    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    fun do_providerAPI(vendorName: String, vendorMobile: String, vendorPassword: String, agencyName: String,
                       vendorAddress: String, vendorCity: String, vendorOtp: String, profile_photo: String,
                       id_proof: String?) {
        RegisterAsyncTask(this, vendorName, vendorMobile, vendorPassword, agencyName, vendorAddress, vendorCity, vendorOtp, profile_photo, id_proof).execute()
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around a background POST. The dialog
     * created before the request is the one that is dismissed afterwards.
     */
    inner class RegisterAsyncTask(var context: Context, var vendorName: String, var vendorMobile: String, var vendorPassword: String, var agencyName: String,
                                  var vendorAddress: String, var vendorCity: String, var vendorOtp: String, var profile_photo: String,
                                  var id_proof: String?) : AsyncTask<Void, Void, String>() {

        var progressDialog: ProgressDialog? = null
        var result: String? = null

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun doInBackground(vararg p0: Void): String? {

            val implementation = WebserviceImplementation()
            // The capacity of 10 matches the ten pairs added below.
            val list = ArrayList<NameValuePair>(10)
            list.add(BasicNameValuePair("name", vendorName))
            list.add(BasicNameValuePair("mobile", vendorMobile))
            list.add(BasicNameValuePair("password", vendorPassword))
            list.add(BasicNameValuePair("agency_name", agencyName))
            list.add(BasicNameValuePair("address", vendorAddress))
            list.add(BasicNameValuePair("otp", vendorOtp))
            // The device id is generated on each call and sent along with the form fields.
            val uniqueID = Utilities.generateDeviceId(context)
            list.add(BasicNameValuePair("device_id", uniqueID))
            list.add(BasicNameValuePair("city_id", vendorCity))
            list.add(BasicNameValuePair("profile_photo", profile_photo))
            // The !! requires id_proof to be non-null here, even though the parameter type allows
            // null.
            list.add(BasicNameValuePair("id_proof", id_proof!!))


            // The raw response string goes to onPostExecute. Any failure to reach the server or to
            // parse the reply is handled there.
            return implementation.postService(AppConstant.appUrl + "v1/providers/register", list)
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            // The dialog is dismissed before parsing, so it closes whatever the outcome.
            if (progressDialog!!.isShowing)
                progressDialog!!.dismiss()
            // Only a registration the server accepts goes on to login; a refusal shows its message.
            try {
                // A null response, malformed JSON, a missing "status" key or a missing "message"
                // key all throw and end in the "Connection Error" toast.
                val jsonObject = JSONObject(s)
                if (!jsonObject.getBoolean("status")) {
                    Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    return
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                return
            }
            val i = Intent(context, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK empties the current task, so LoginActivity becomes its root
            // and Back does not return to the sign-up screens.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(i)
        }
    }

    /**
     * Each resend creates a new task with its own timer field. The timer updates the views passed
     * in rather than the activity's own fields.
     */
    inner class ResendAsyncTask(var context: Context, var vendorMobile: String, var   cardsendbtn: CardView?,var otpresendtitle: TextView?,var otpresend: TextView?) : AsyncTask<Void, Void, String>() {
        var countDownTimer: CountDownTimer? = null

        var progressDialog: ProgressDialog? = null
        var result: String? = null
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun doInBackground(vararg p0: Void): String? {

            val implementation = WebserviceImplementation()
            // Only the mobile number is needed to request a new code.
            val list = ArrayList<NameValuePair>(1)
            list.add(BasicNameValuePair("mobile", vendorMobile))
            return implementation.postService(AppConstant.appUrl + "v1/providers/new-otp", list)
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            if (progressDialog!!.isShowing)
                progressDialog!!.dismiss()

            try {
                val jsonObject = JSONObject(s)
                val status = jsonObject.getBoolean("status")
                // When status is false, nothing is shown and no countdown starts, so the resend
                // controls stay visible for another try.
                if (status) {

                    val data = jsonObject.getString("data")
                    // This writes the outer activity's otp, so the sign-up check compares against
                    // the new code. A non-numeric "data" value throws NumberFormatException, which
                    // leads to the "Connection Error" toast.
                    otp = Integer.parseInt(data)
                    countDownTimer = timer(25000, 1000)
                    countDownTimer!!.start()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Uses the same visibility rules as the activity's timer, applied to the views given to
         * this task.
         */
        private fun timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
            return object : CountDownTimer(millisInFuture, countDownInterval) {

                override fun onTick(millisUntilFinished: Long) {
                    otpresendtitle!!.visibility = View.VISIBLE
                    cardsendbtn!!.visibility = View.INVISIBLE
                    otpresend!!.visibility = View.INVISIBLE
                    otpresendtitle!!.setText(timeString(millisUntilFinished))
                }

                override fun onFinish() {
                    otpresendtitle!!.visibility = View.INVISIBLE
                    cardsendbtn!!.visibility = View.VISIBLE
                    otpresend!!.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Produces the same wait text as the activity's timeString. For example, 9000 ms gives
         * "Please wait for OTP 09 seconds".
         */
        fun timeString(millisUntilFinished: Long): String {
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
            return String.format(
                    Locale.getDefault(),
                    "Please wait for OTP %02d seconds", seconds)
        }
    }
}
