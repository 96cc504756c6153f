/*
 * Lets a vendor set a new password using a code sent to their mobile. The screen checks the typed
 * code against the one passed in by the launching intent, then posts mobile, password and code to
 * the forgot-password endpoint. A true status clears the task and opens login. A 25-second
 * countdown hides the resend control until it ends; a resend asks the server for a new code,
 * replaces the expected code and restarts the same countdown. While the activity is started, a
 * local "otp" broadcast can fill the code field.
 */
package com.ralvenix.vendor.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.TextInputLayout
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.ralvenix.vendor.R
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.webservice.WebserviceImplementation

import java.util.Locale
import java.util.concurrent.TimeUnit

import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class ValidateForgotPasswordActivity : AppCompatActivity() {

    /**
     * Taken from the launching intent's "mobile" extra; both tasks force it non-null when they are
     * created.
     */
    var vendorMobile: String? = null
    /**
     * The code the typed entry must equal; it starts from the "otp" extra (0 when absent), and a
     * successful resend replaces it.
     */
    var otp: Int? = 0
    var cardsendbtn: CardView? = null
    var otpresendtitle: TextView? = null
    var otpresend: TextView? = null

    /**
     * Timer started in onCreate; a resend starts its own timer, held by the task rather than here.
     */
    var countDownTimer: CountDownTimer? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_forgot_password)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        vendorMobile = intent.getStringExtra("mobile")
        otp = intent.getIntExtra("otp", 0)

        cardsendbtn = findViewById(R.id.cardsendbtn)
        otpresendtitle = findViewById(R.id.otpresendtitle)
        otpresend = findViewById(R.id.otpresend)

        // Checks run in order and stop at the first failure, so one press shows one error: blank
        // or zero code, blank new password, blank confirmation, mismatch, then a code unequal to
        // otp. For example, a typed "0000" reports a missing code, not a wrong one.
        findViewById<Button>(R.id.doneforpassword).setOnClickListener {
            val confirmpassword: String = findViewById<EditText>(R.id.newconfirmpassword).text.toString()
            val password: String = findViewById<EditText>(R.id.newpassword).text.toString()
            val vendorOtp: String = findViewById<EditText>(R.id.yourotpnumber).text.toString()

            if (vendorOtp.isNotBlank() && vendorOtp.toInt() != 0) {
                if (password.isBlank()) {
                    findViewById<TextInputLayout>(R.id.input_newpassword).error = "Please enter your new password."
                } else if (confirmpassword.isBlank()) {
                    findViewById<TextInputLayout>(R.id.input_newconfirmpassword).error = "Please enter your confirm password"
                } else if (password != confirmpassword) {
                    findViewById<TextInputLayout>(R.id.input_newconfirmpassword).error = "Confirm password and new password should be same."
                } else if (vendorOtp.toInt() != otp) {
                    findViewById<TextInputLayout>(R.id.input_yourotpnumber).error = "You have entered wrong otp number."
                } else {
                    // Sends the code as typed, not the parsed number.
                    ValidateAsyncTask(this@ValidateForgotPasswordActivity, vendorMobile!!, password, vendorOtp).execute()
                }

            } else {
                findViewById<TextInputLayout>(R.id.input_yourotpnumber).error = "Please enter your otp number."
            }
        }

        // 25 seconds with one-second ticks; the resend card shows only once onFinish runs.
        countDownTimer = timer(25000, 1000)
        countDownTimer!!.start()

        // The card is invisible while a countdown runs, so presses arrive only after one finishes.
        cardsendbtn!!.setOnClickListener {
            ResendAsyncTask(this@ValidateForgotPasswordActivity, vendorMobile!!, cardsendbtn, otpresendtitle, otpresend).execute()
        }
    }

    /**
     * onTick shows the remaining wait and hides both resend views; onFinish swaps the visibility
     * back.
     */
    private fun timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
        return object : CountDownTimer(millisInFuture, countDownInterval) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                otpresendtitle!!.visibility = View.VISIBLE
                cardsendbtn!!.visibility = View.INVISIBLE
                otpresend!!.visibility = View.INVISIBLE
                otpresendtitle!!.text = timeString(millisUntilFinished)
            }

            override fun onFinish() {
                otpresendtitle!!.visibility = View.INVISIBLE
                cardsendbtn!!.visibility = View.VISIBLE
                otpresend!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Seconds are truncated and padded to two digits: 4,600 ms left reads "04".
     */
    private fun timeString(millisUntilFinished: Long): String {
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
        return String.format(Locale.getDefault(), "Please wait for OTP %02d seconds", seconds)
    }

    // Fills the OTP field from an "otp" local broadcast
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // The filter registered in onStart matches only the "otp" action, so a delivered
            // intent always carries one.
            if (action!!.equals("otp", ignoreCase = true)) {
                val message = intent.getStringExtra("message")
                // Replaces whatever was typed; the click handler checks the inserted text later.
                findViewById<EditText>(R.id.yourotpnumber).setText(message)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so broadcasts sent while the activity is
        // stopped do not reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("otp"))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }

    /**
     * A nested class, not inner, so it reaches the activity only through context, which it uses
     * for the dialog, toasts and starting login.
     */
    class ValidateAsyncTask(var context: Context,
                            var vendorMobile: String,
                            var vendorPassword: String,
                            var vendorOtp: String) : AsyncTask<Void, Void, String>() {

        var result: String? = null
        var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg p0: Void?): String? {
            val webserviceImplementation = WebserviceImplementation()
            val nameValuePair: ArrayList<BasicNameValuePair> = ArrayList(3)

            nameValuePair.add(BasicNameValuePair("mobile", vendorMobile))
            nameValuePair.add(BasicNameValuePair("password", vendorPassword))
            nameValuePair.add(BasicNameValuePair("otp", vendorOtp))

            // Posts three form pairs; the returned string goes to onPostExecute on the main
            // thread.
            return webserviceImplementation.postService(AppConstant.appUrl + "v1/providers/forgotpassword", nameValuePair)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread before doInBackground, so the dialog is up for the whole
            // request.
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            // Only a reset the server accepts goes on to login; a refusal shows its message.
            try {
                // A null or non-JSON reply, or one without "status", falls into the catch and
                // shows "Connection Error".
                val jsonObject = JSONObject(result)
                if (!jsonObject.getBoolean("status")) {
                    Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    return
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                return
            }
            val intent = Intent(context, LoginActivity::class.java)
            // These flags make login the only activity in a new task, so back does not return to
            // this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * An inner class so it can write the activity's otp; it drives the views passed to its
     * constructor with its own timer.
     */
    inner class ResendAsyncTask(var context: Context,
                                var vendorMobile: String,
                                var cardsendbtn: CardView?,
                                var otpresendtitle: TextView?,
                                var otpresend: TextView?) : AsyncTask<Void, Void, String>() {

        var result: String? = null
        var progressDialog: ProgressDialog? = null
        /**
         * Shadows the activity's field of the same name; each successful resend stores its new
         * timer here.
         */
        var countDownTimer: CountDownTimer? = null

        override fun doInBackground(vararg p0: Void?): String? {
            val webserviceImplementation = WebserviceImplementation()
            val nameValuePair: ArrayList<BasicNameValuePair> = ArrayList(1)
            nameValuePair.add(BasicNameValuePair("mobile", vendorMobile))
            return webserviceImplementation.postService(AppConstant.appUrl + "v1/providers/new-otp", nameValuePair)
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

            try {
                val jsonObject = JSONObject(result)

                // A false status changes nothing and shows no message.
                if (jsonObject.getBoolean("status")) {
                    // "data" must be the new code as digits; if parsing fails, the catch shows
                    // "Connection Error" and otp keeps its old value.
                    val data: String = jsonObject.getString("data")
                    otp = data.toInt()

                    // Restarts the 25-second hiding of the resend control for the new code.
                    countDownTimer = timer(25000, 1000)
                    countDownTimer!!.start()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Works like the activity's timer, but on the views handed to this task.
         */
        private fun timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
            return object : CountDownTimer(millisInFuture, countDownInterval) {
                @SuppressLint("SetTextI18n")
                override fun onTick(millisUntilFinished: Long) {
                    otpresendtitle!!.visibility = View.VISIBLE
                    cardsendbtn!!.visibility = View.INVISIBLE
                    otpresend!!.visibility = View.INVISIBLE
                    otpresendtitle!!.text = timeString(millisUntilFinished)
                }

                override fun onFinish() {
                    otpresendtitle!!.visibility = View.INVISIBLE
                    cardsendbtn!!.visibility = View.VISIBLE
                    otpresend!!.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Uses the same format as the activity's timeString, so both countdowns read alike.
         */
        fun timeString(millisUntilFinished: Long): String {
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
            return String.format(Locale.getDefault(), "Please wait for OTP %02d seconds", seconds)
        }
    }
}
