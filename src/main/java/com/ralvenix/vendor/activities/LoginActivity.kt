/*
 * Controls entry to the vendor app: a saved login flag skips straight to MainActivity, and
 * otherwise the login form sends the entered credentials and a stored device token to a login
 * endpoint. On Android 6.0 and later, both login and forgot-password first request the permissions
 * in PERMISSIONS. Each action uses its own request code, so onRequestPermissionsResult can resume
 * the right action once everything is granted. A successful login stores the provider's profile
 * and the login flag in the "vendor" preferences, schedules a periodic LocationService job and
 * restarts the task at MainActivity. The network call runs in LoginAsyncTask, off the main thread,
 * and its result is handled back on it.
 */
package com.ralvenix.vendor.activities

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.ralvenix.vendor.R
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.services.LocationService
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.webservice.WebserviceImplementation
import kotlinx.android.synthetic.main.activity_login.*
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Opened in onCreate before any read. Its "isLogin" key is the one LoginAsyncTask sets to true
     * after a successful login.
     */
    var vendorSharedPreferences: SharedPreferences? = null

    /**
     * Request code used by callLogin's permission requests; onRequestPermissionsResult calls
     * callLogin again when every result under it is granted.
     */
    private val EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100
    /**
     * Request code used by callForgetPassword's requests; a full grant under this code reopens the
     * forgot-password flow instead of logging in.
     */
    private val EXTERNAL_PERMISSION_CONSTANT = 101
    /**
     * Requested as one batch, so grantResults in onRequestPermissionsResult follows this order.
     * The checks before each request test eight of these nine, every one except
     * READ_EXTERNAL_STORAGE.
     */
    internal var PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        vendorSharedPreferences = getSharedPreferences("vendor", Context.MODE_PRIVATE)

        // Returning before setContentView means the login layout is never inflated for a vendor
        // already signed in. finish removes this screen, so Back from MainActivity does not come
        // back here.
        if (vendorSharedPreferences!!.getBoolean("isLogin", false)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_login)

        // forgot password
        troublesignin.setOnClickListener {
            callForgetPassword()
        }

        // login btn
        signinBtn.setOnClickListener {

            // isBlank treats whitespace-only input such as "   " as empty, so that also shows the
            // Snackbar; non-blank values are sent untrimmed.
            if (userEmailId.text.toString().isBlank() ||
                    userPassword.text.toString().isBlank()) {
                Snackbar.make(signupBtn, "Invalid login details", Snackbar.LENGTH_LONG).show()
            } else {
                callLogin()
            }
        }

        // signup button
        signupBtn.setOnClickListener {
            val intent = Intent(this, SignupActivity::class.java)
            startActivity(intent)
            // Closing the login screen here means Back from the signup screen does not return to
            // it.
            finish()
        }
    }

    /**
     * Opens ForgotPasswordActivity only when every checked permission is granted. Otherwise it
     * asks for them under EXTERNAL_PERMISSION_CONSTANT, and the grant callback calls this method
     * again.
     */
    private fun callForgetPassword() {
        // Below Android 6.0 permissions are granted at install time, so the else branch opens the
        // screen directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                    == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(this, ForgotPasswordActivity::class.java)
                startActivity(intent)
            } else {
                // shouldShowRequestPermissionRationale is false for a permission never asked for
                // and for one denied with "don't ask again". When it is false for all eight, the
                // system prompt appears directly; when any one is true, an explanation dialog
                // comes first.
                if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, EXTERNAL_PERMISSION_CONSTANT)
                } else {

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Need Permissions")
                    builder.setMessage("This app needs storage,sms, phone, camera and location permissions.")
                    // Grant re-issues the same batch request. Cancel only closes the dialog and
                    // leaves the user on the login form.
                    builder.setPositiveButton("Grant") { dialog, which ->
                        dialog.cancel()
                        ActivityCompat.requestPermissions(this@LoginActivity, PERMISSIONS, EXTERNAL_PERMISSION_CONSTANT)
                    }
                    builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                    builder.show()
                }

            }
        } else {
            val intent = Intent(this, ForgotPasswordActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Called both from the sign-in button and from onRequestPermissionsResult, so it re-checks the
     * permissions on each call rather than assuming the last request succeeded.
     */
    fun callLogin() {
        // permission checking
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                    == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                    == PackageManager.PERMISSION_GRANTED) {


                // The "vendor_gcm" file and its "gcm_id" key are written elsewhere; this method
                // only reads them.
                val vendor_gcm = getSharedPreferences("vendor_gcm", Context.MODE_PRIVATE)

                val gcm_id = vendor_gcm.getString("gcm_id", null)

                // A null id means nothing was saved under that key, so login is refused with a
                // reinstall message instead of sending a request without a token.
                if (gcm_id != null) {
                    LoginAsyncTask(this, userEmailId.text.toString(),
                            userPassword.text.toString(), gcm_id).execute()
                } else {
                    Snackbar.make(signupBtn, "device is not supported.Please reinstall the app.", Snackbar.LENGTH_LONG).show()
                }


            } else {

                if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
                    // Same rationale split as in callForgetPassword, but under the login request
                    // code, so a full grant resumes callLogin.
                    ActivityCompat.requestPermissions(this, PERMISSIONS, EXTERNAL_STORAGE_PERMISSION_CONSTANT)
                } else {

                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Need Permissions")
                    builder.setMessage("This app needs storage,sms, phone, camera and location permissions.")
                    builder.setPositiveButton("Grant") { dialog, which ->
                        dialog.cancel()
                        ActivityCompat.requestPermissions(this@LoginActivity, PERMISSIONS, EXTERNAL_STORAGE_PERMISSION_CONSTANT)
                    }
                    builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                    builder.show()
                }
            }

        } else {

            // Pre-6.0 path: the same token lookup and login as the granted branch above, without
            // permission checks.
            val vendor_gcm = getSharedPreferences("vendor_gcm", Context.MODE_PRIVATE)

            val gcm_id = vendor_gcm.getString("gcm_id", null)

            if (gcm_id != null) {
                LoginAsyncTask(this, userEmailId.text.toString(),
                        userPassword.text.toString(), gcm_id).execute()
            } else {
                Snackbar.make(signupBtn, "device is not supported.Please reinstall the app.", Snackbar.LENGTH_LONG).show()
            }

        }
    }

    /**
     * Routes a permission result back to the action that asked for it. Example: a login request
     * whose nine entries all come back PERMISSION_GRANTED runs callLogin again; its checks now
     * pass and the login task starts.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT) {
            // An empty grantResults, as when the request is interrupted, fails isNotEmpty, counts
            // as not granted and falls through to the dialogs below.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                callLogin()
                return
            }
            // After a denial, rationale being false for all eight means each is either set to
            // "don't ask again" or was never prompted. In that case the app asks the user to grant
            // them manually instead of prompting.
            if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Need Permissions")
                // Non-cancelable, so OK is the only way out, and it closes this activity.
                builder.setCancelable(false)
                builder.setMessage("This app needs storage, sms, phone, camera and location permissions.Please allow all permission manually.")
                builder.setPositiveButton("OK") { dialog, which ->
                    dialog.cancel()
                    finish()
                }
                builder.show()

            } else {

                // At least one permission can still be prompted for, so Grant repeats the request
                // under the same code.
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Need Permissions")
                builder.setMessage("This app needs storage, sms, phone, camera and location permissions.")
                builder.setPositiveButton("Grant") { dialog, which ->
                    dialog.cancel()
                    ActivityCompat.requestPermissions(this@LoginActivity, PERMISSIONS, EXTERNAL_STORAGE_PERMISSION_CONSTANT)
                }
                builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                builder.show()
            }
        } else if (requestCode == EXTERNAL_PERMISSION_CONSTANT) {
            // Same handling as the login branch, except that a full grant reopens the
            // forgot-password check.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                callForgetPassword()
                return
            }
            // Same test as in the login branch: OK in this dialog also closes the activity, and
            // the else dialog re-requests under EXTERNAL_PERMISSION_CONSTANT.
            if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Need Permissions")
                builder.setCancelable(false)
                builder.setMessage("This app needs storage, sms, phone, camera and location permissions.Please allow all permission manually.")
                builder.setPositiveButton("OK") { dialog, which ->
                    dialog.cancel()
                    finish()
                }
                builder.show()

            } else {

                val builder = AlertDialog.Builder(this)
                builder.setTitle("Need Permissions")
                builder.setMessage("This app needs storage, sms, phone, camera and location permissions.")
                builder.setPositiveButton("Grant") { dialog, which ->
                    dialog.cancel()
                    ActivityCompat.requestPermissions(this@LoginActivity, PERMISSIONS, EXTERNAL_PERMISSION_CONSTANT)
                }
                builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                builder.show()
            }
        }
    }

    /**
     * Inner class so onPostExecute can reach the activity's applicationContext and
     * this@LoginActivity when scheduling the job. It holds the credentials and token captured when
     * the button was pressed.
     */
    private inner class LoginAsyncTask : AsyncTask<Void, Void, String> {

        /**
         * Created in onPreExecute, which runs before onPostExecute, so the non-null assertions
         * there hold.
         */
        var progressDialog: ProgressDialog? = null
        var context: Context
        var userEmail: String
        var password: String
        var gcm_id: String

        constructor(context: Context, userEmail: String, password: String, gcm_id: String) {
            this.context = context
            this.userEmail = userEmail
            this.password = password
            this.gcm_id = gcm_id
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Non-cancelable, so the user cannot touch the form while the request runs;
            // onPostExecute dismisses it.
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setCancelable(false)
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.setMessage("Please wait...")
        }

        /**
         * Runs on a background thread and returns postService's result unchanged. onPostExecute
         * treats a null result as a connection error and parses anything else as JSON.
         */
        override fun doInBackground(vararg params: Void?): String? {
            val webserviceImplementation = WebserviceImplementation()

            // Sent as form fields: the email field text under "mobile", the password, and the
            // stored token under "gcmId".
            val postData = arrayListOf<NameValuePair>(
                    BasicNameValuePair("mobile", userEmail),
                    BasicNameValuePair("password", password),
                    BasicNameValuePair("gcmId", gcm_id))


            return webserviceImplementation.postService(AppConstant.appUrl + "v1/providers/login", postData)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // The isShowing check skips dismissing a dialog that is already closed.
            if (progressDialog!!.isShowing)
                progressDialog!!.dismiss()

            if (result != null) {
                // The body must be JSON with a boolean "status". When it is true, "data" must hold
                // every key read below; any other body shows "Connection Error".
                try {
                    val jsonObject = JSONObject(result)
                    // getBoolean throws JSONException when "status" is missing or not a boolean,
                    // which lands in the catch below.
                    if (jsonObject.getBoolean("status")) {
                        val data = jsonObject.getJSONObject("data")

                        // The same preferences file onCreate checks, so setting "isLogin" here
                        // makes the next launch skip the login screen.
                        val vendorSharedPreferences = context.getSharedPreferences("vendor", Context.MODE_PRIVATE)

                        // Every getter runs before apply, so a missing key in "data" throws first
                        // and nothing is saved. Example: a response without "pincode" leaves the
                        // preferences unchanged and shows "Connection Error".
                        vendorSharedPreferences.edit()
                                .putInt("provider_id", data.getInt("provider_id"))
                                .putString("name", data.getString("name"))
                                .putString("mobile", data.getString("mobile"))
                                .putString("agency_name", data.getString("agency_name"))
                                .putString("address", data.getString("address"))
                                .putString("pincode", data.getString("pincode"))
                                .putString("document_one", data.getString("document_one"))
                                .putInt("city_id", data.getInt("city_id"))
                                .putInt("is_verify", data.getInt("is_verify"))
                                .putBoolean("isLogin", true)
                                .apply()

                        val persistableBundle = PersistableBundle()
                        // The provider id is passed to the job as a string; provider_id 42 becomes
                        // "42".
                        persistableBundle.putString("provider_id", data.getInt("provider_id").toString())

                        val jobScheduler = applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                        val jobService = ComponentName(this@LoginActivity, LocationService::class.java)
                        // Job id 1 with a 50000 ms period. Scheduling again with the same id
                        // replaces the earlier job rather than adding a second one, and
                        // JobScheduler decides the actual run times.
                        jobScheduler.schedule(JobInfo.Builder(1, jobService).setPeriodic(50000).setExtras(persistableBundle).build())

                        val intent = Intent(context, MainActivity::class.java)
                        // NEW_TASK with CLEAR_TASK empties the current task. This login screen is
                        // removed, so Back from MainActivity leaves the app instead of returning
                        // here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        context.startActivity(intent)

                    } else {
                        // A false status shows the server's "message". If that key is missing, the
                        // JSONException handler shows "Connection Error" instead.
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            } else {
                // A null result from postService gets the same message as a body that cannot be
                // parsed.
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }
        }
    }

}
