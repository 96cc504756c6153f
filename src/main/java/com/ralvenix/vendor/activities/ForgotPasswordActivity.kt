/*
 * Collects a vendor's mobile number, checks it, and posts it to the forgot-OTP endpoint on a
 * background task. The next button's click handler reads the field. A blank value or one that is
 * not exactly ten characters puts an error on the input layout; otherwise it starts OtpAsyncTask.
 * The task shows a progress dialog, sends the number as the single "mobile" form parameter, then
 * dismisses the dialog on the main thread and parses the JSON reply. A true status opens
 * ValidateForgotPasswordActivity with the number and the "data" value as an Int; otherwise a toast
 * shows the server message or a connection error.
 */
package com.ralvenix.vendor.activities

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.ralvenix.vendor.R
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.webservice.WebserviceImplementation

import org.apache.http.message.BasicNameValuePair
import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        findViewById<Button>(R.id.nextforpassword).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val vendorMobile = findViewById<EditText>(R.id.yourmobilenumber).text.toString()

                if (vendorMobile.isBlank()) {
                    findViewById<TextInputLayout>(R.id.input_yourmobilenumber).isErrorEnabled = true
                    findViewById<TextInputLayout>(R.id.input_yourmobilenumber).error = "Please enter your mobile number"
                } else if (vendorMobile.length == 10) {
                    OtpAsyncTask(this@ForgotPasswordActivity, vendorMobile).execute()
                } else {
                    findViewById<TextInputLayout>(R.id.input_yourmobilenumber).isErrorEnabled = true
                    findViewById<TextInputLayout>(R.id.input_yourmobilenumber).error = "Please enter only 10 digit mobile number"
                }
            }

        })
    }

    private class OtpAsyncTask(var context: Context, var vendorMobile: String) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null

        override fun doInBackground(vararg params: Void?): String? {
            val webserviceImplementation = WebserviceImplementation()
            var mPostParameters: ArrayList<BasicNameValuePair> = ArrayList(1)
            mPostParameters.add(BasicNameValuePair("mobile", vendorMobile))

            return webserviceImplementation.postService(AppConstant.appUrl + "v1/providers/forgot-otp", mPostParameters)
        }

        /**
         * Runs on the main thread before doInBackground, so the dialog already exists when
         * onPostExecute dereferences it with !!.
         */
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
                // A null or unparsable result, a missing "status", "data" or "message" key, or a
                // "data" value that toInt cannot parse all throw into the catch below and show
                // "Connection Error".
                val responseJsonObject = JSONObject(result)
                val mStatus = responseJsonObject.getBoolean("status")
                if (mStatus) {
                    val otpString = responseJsonObject.getString("data")
                    val mIntent = Intent(context, ValidateForgotPasswordActivity::class.java)
                    mIntent.putExtra("mobile", vendorMobile)
                    mIntent.putExtra("otp", otpString.toInt())
                    // CLEAR_TASK together with NEW_TASK starts the validation screen in a fresh
                    // task, so Back from it does not return to this activity.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(mIntent)
                } else {
                    val msg = responseJsonObject.getString("message")
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }
        }

    }

}
