/*
 * Collects a vendor's signup details, two camera pictures and a city picked from an autocomplete
 * list, then uploads the pictures and requests an OTP before opening ValidateSignUpOtpActivity.
 * Each capture starts in onCameraAction, which points the camera app at a new file held in
 * outFile. onActivityResult then stores that file's name in mapList under "photo" or "id_proof",
 * chosen by request code 3 or 4. The signup button runs its checks and calls callAPI only once
 * isTermsAgree is true; otherwise the terms screen opens with request code 2, and its result
 * continues the signup. OtpAsyncTask uploads using mapList on a background thread and, on a
 * successful JSON reply, forwards the form values, the parsed OTP and both file names.
 */
package com.ralvenix.vendor.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ralvenix.vendor.R
import com.ralvenix.vendor.adapter.GeoAutoCompleteAdapter
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.City
import com.ralvenix.vendor.utils.CommonUtils
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.utils.S3Wrapper
import com.ralvenix.vendor.webservice.WebserviceImplementation

import java.io.File
import java.util.Locale

import kotlinx.android.synthetic.main.activity_signup.*

import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject

class SignupActivity : AppCompatActivity() {
    /**
     * Target file of the latest camera request; both request codes 3 and 4 read it, so only the
     * most recent capture's file is known at any time.
     */
    var outFile: File? = null
    /**
     * Built as name_millis.jpg, e.g. onCameraAction("photo", 3) at 12345 ms gives photo_12345.jpg.
     */
    var fileName: String? = null
    /**
     * Request code for the permission request; onRequestPermissionsResult reacts only to this
     * value.
     */
    private val EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100
    /**
     * All eight permissions are requested together; callPermission and onRequestPermissionsResult
     * check the same eight by hand, so a change here must be mirrored in both.
     */
    internal var PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
    /**
     * Set only from the terms screen's "isAgree" extra; while false, every signup tap reopens the
     * terms screen.
     */
    var isTermsAgree = false
    var geoAdapter: GeoAutoCompleteAdapter? = null
    /**
     * City chosen from the suggestion list; the city check refuses signup while it is null, even
     * if text was typed.
     */
    var item: City? = null
    /**
     * Keys "photo" and "id_proof" map to captured file names, not paths; both keys must be present
     * to sign up, and the same map is uploaded and forwarded.
     */
    var mapList: HashMap<String, String>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        setSupportActionBar(toolbar)
        /*Autocomplete listener*/
        vendorcity.setThreshold(0)
        mapList = HashMap()
        geoAdapter = GeoAutoCompleteAdapter(this)
        vendorcity.setAdapter(geoAdapter)
        vendorcity.setLoadingIndicator(pb)
        // Picking a suggestion stores the City and shows "city,state", e.g. "Pune,Maharashtra",
        // then moves the cursor to the end.
        vendorcity.setOnItemClickListener { adapterView, view, i, l ->
            item = geoAdapter!!.getItem(i)
            vendorcity.setText(item!!.city_name + "," + item!!.state_name)
            vendorcity.setSelection(vendorcity.text.length)
        }

        // The checks run in a fixed order and stop at the first failure, so one error shows per
        // tap; both pictures are checked before any text field.
        signupBtn.setOnClickListener {
            //Profile photo
            if (mapList != null) {
                // onCreate always assigns a map, so in practice this check always runs and the
                // photo must have been captured.
                if (!mapList!!.containsKey("photo")) {
                    Toast.makeText(this@SignupActivity, "Please upload ID Proof picture.", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
            }
            //ID proof
            if (mapList != null) {
                if (!mapList!!.containsKey("id_proof")) {
                    Toast.makeText(this@SignupActivity, "Please upload Adhaar Card.", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
            }

            //Vendor Name
            if (vendorName.text.toString().isBlank()) {
                input_vendorname.setErrorEnabled(true)
                input_vendorname.setError("Please enter name")
                return@setOnClickListener
            }
            //Mobile
            if (vendormobile.text.toString().isBlank()) {
                input_vendormobile.setErrorEnabled(true)
                input_vendormobile.setError("Please enter mobile")
                return@setOnClickListener
            }
            //Mobile number must be exactly 10 digits
            if (vendormobile.text.toString().length != 10) {
                input_vendormobile.setErrorEnabled(true)
                input_vendormobile.setError("Please enter only 10 digit mobile number")
                return@setOnClickListener
            }

            //Vendor password
            if (vendorpassword.text.toString().isBlank()) {
                input_vendorpassword.setCounterEnabled(true)
                input_vendorpassword.setError("Please enter password")
                return@setOnClickListener
            }

            //Vendor confirm password
            if (vendorconfirmpassword.text.toString().isBlank()) {
                input_vendorconfirmpassword.setErrorEnabled(true)
                input_vendorconfirmpassword.setError("Please enter confirm password")
                return@setOnClickListener
            }

            //Check passsword and confirm password
            if (!vendorconfirmpassword.text.toString().equals(vendorpassword.text.toString())) {
                input_vendorconfirmpassword.setErrorEnabled(true)
                input_vendorconfirmpassword.setError("Password and confirm password are not same")
                return@setOnClickListener
            }
            //Agency
            if (agencyname.text.toString().isBlank()) {
                input_agencyname.setErrorEnabled(true)
                input_agencyname.setError("Please enter agency name")
                return@setOnClickListener
            }
            //Address
            if (vendoraddress.text.toString().isBlank()) {
                input_vendoraddress.setErrorEnabled(true)
                input_vendoraddress.setError("Please enter address")
                return@setOnClickListener
            }
            //City
            if (vendorcity.text.toString().isBlank() || item == null) {
                input_vendorcity.setErrorEnabled(true)
                input_vendorcity.setError("Please enter city name")
                Toast.makeText(this@SignupActivity, "Please wait and select city name from the city list after typing the city name.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // After one agreement, later taps go straight to callAPI without the terms screen.
            if (isTermsAgree) {
                callAPI()
            } else {
                // Request code 2 is matched in onActivityResult, which calls callAPI if the user
                // agreed.
                startActivityForResult(Intent(this, TermsAndConditionActivity::class.java), 2)
            }
        }

        // Runs after the listeners are set and replaces the map from above with the saved one, so
        // picture names survive recreation; with no saved state an empty map is used. The
        // listeners read the property when they run, so they see the replacement.
        mapList = savedInstanceState?.getSerializable("mapList") as HashMap<String, String>? ?: HashMap()
        // Restored so that a camera result arriving after recreation can still find the file it
        // wrote.
        outFile = savedInstanceState?.getSerializable("outFile") as File?

        //Choose profile photo
        action_camera.setOnClickListener {
            // Request codes 3 and 4 tell onActivityResult which key to record.
            onCameraAction("photo", 3)
        }
        attach_idproof.setOnClickListener {
            onCameraAction("id_proof", 4)
        }

        // Permissions are checked on every creation; any request's answer arrives in
        // onRequestPermissionsResult.
        callPermission()
    }

    /**
     * Reads the fields at call time, either straight from the button or after the terms screen
     * returns; item was required to be non-null by the city check.
     */
    private fun callAPI() {
        val vendorName = vendorName.text.toString()
        val vendorMobile = vendormobile.text.toString()
        val vendorPassword = vendorpassword.text.toString()
        val agencyName = agencyname.text.toString()
        val vendorAddress = vendoraddress.text.toString()
        val vendorCity = item
        do_providerAPI(vendorName, vendorMobile, vendorPassword, agencyName, vendorAddress, vendorCity)
    }

    fun callPermission() {
        // Below API 23 there are no runtime requests, so nothing is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A single missing permission among the eight is enough to fall through to the
            // rationale or request branches.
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
                // All permissions already granted
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)) {


                // Reached when a rationale is due for at least one permission; "Grant" repeats the
                // full request and "Cancel" leaves permissions as they are.
                val builder = android.support.v7.app.AlertDialog.Builder(this)
                builder.setTitle("Need Permissions")
                builder.setMessage("This app needs storage, microphone, phone, camera and location permissions.")
                builder.setPositiveButton("Grant") { dialog, which ->
                    dialog.cancel()
                    ActivityCompat.requestPermissions(this@SignupActivity, PERMISSIONS, EXTERNAL_STORAGE_PERMISSION_CONSTANT)
                }
                builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                builder.show()

            } else {
                // No rationale is due, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, PERMISSIONS, EXTERNAL_STORAGE_PERMISSION_CONSTANT)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may outlive this activity: its target file and the photos taken so far come back in onCreate.
        outState.putSerializable("outFile", outFile)
        outState.putSerializable("mapList", mapList)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Codes 2, 3 and 4 come from the terms screen, the photo capture and the ID proof capture;
        // any other code is ignored.
        when (requestCode) {
            2 -> {
                // A cancelled terms screen leaves isTermsAgree unchanged and shows nothing.
                if (resultCode == Activity.RESULT_OK) {
                    // Expects the terms screen to return a result intent whenever it reports
                    // RESULT_OK.
                    isTermsAgree = data!!.getBooleanExtra("isAgree", false)
                    if (isTermsAgree) {
                        callAPI()
                    } else {
                        Toast.makeText(this@SignupActivity, "Please agree the service agreement before signup the account", Toast.LENGTH_LONG).show()
                    }
                }
            }
            3 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Any exception here, including a null outFile, is printed and the key is not
                    // stored, so signup keeps asking for the picture.
                    try {
                        val path = outFile!!.path
                        CommonUtils.compressImage(path)
                        val imageFile = outFile!!.absolutePath
                        if (imageFile != null) {
                            // Shows the saved file in profile_image, first at half size via
                            // thumbnail(0.5f), with the same drawable as placeholder and error
                            // image.
                            Glide.with(this@SignupActivity)
                                    .load(File(imageFile))
                                    .thumbnail(0.5f)
                                    .apply(RequestOptions().placeholder(R.drawable.if_profle_1055000)
                                            .error(R.drawable.if_profle_1055000))
                                    .into(profile_image)
                            // Only the name is stored; the upload and the OTP screen look it up by
                            // key.
                            mapList!!.put("photo", outFile!!.name)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            4 -> {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        val path = outFile!!.path
                        CommonUtils.compressImage(path)
                        // The ID proof gets no preview, only its file name in the text view.
                        attached_idproof.setText(outFile!!.name)
                        mapList!!.put("id_proof", outFile!!.name)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no installed app handles ACTION_IMAGE_CAPTURE.
     */
    fun onCameraAction(name: String, requestCode: Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            try {
                val externalStorageDirectory = Environment.getExternalStorageDirectory()
                val folderPath = externalStorageDirectory.absolutePath + "/ralvenix"
                val folder = File(folderPath)
                folder.mkdirs()
                // Locale.US keeps the digits ASCII whatever the device locale; e.g. "id_proof" at
                // 12345 ms gives id_proof_12345.jpg.
                fileName = String.format(Locale.US, "%s_%d.jpg", name, System.currentTimeMillis())
                outFile = File(folder, fileName!!)
                // A leftover file with the same name is removed so the camera writes a fresh one;
                // names differ unless two captures share a millisecond.
                if (outFile!!.exists()) {
                    outFile!!.delete()
                }
            } catch (ex: Exception) {
            }

            if (outFile != null) {
                // A content URI from FileProvider, under the authority in resources, lets the
                // camera app write the file without a raw path.
                val outUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), outFile!!)
                val resInfoList = packageManager
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                // The camera app the user will pick is not known in advance, so each app that can
                // handle the intent gets read and write on the URI.
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, outUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri)
                // The requestCode comes back with the result, which is how onActivityResult picks
                // the key.
                startActivityForResult(intent, requestCode)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT) {
            // Starting at false makes an empty grantResults, as from an interrupted request, count
            // as denied; the loop stops at the first denial, e.g. [GRANTED, DENIED, GRANTED] gives
            // false.
            var allgranted = false
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    allgranted = true
                } else {
                    allgranted = false
                    break
                }
            }
            if (allgranted) {
                // With everything granted, callPermission ends in its empty first branch.
                callPermission()
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this@SignupActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this@SignupActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this@SignupActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this@SignupActivity, Manifest.permission.CAMERA)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this@SignupActivity, Manifest.permission.READ_PHONE_STATE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this@SignupActivity, Manifest.permission.READ_CONTACTS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this@SignupActivity, Manifest.permission.READ_SMS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this@SignupActivity, Manifest.permission.RECEIVE_SMS)) {
                // At least one denied permission still allows a rationale, so the same Grant or
                // Cancel choice as in callPermission is offered.
                val builder = android.support.v7.app.AlertDialog.Builder(this)
                builder.setTitle("Need Permissions")
                builder.setMessage("This app needs storage, sms, phone, camera and location permissions.")
                builder.setPositiveButton("Grant") { dialog, which ->
                    dialog.cancel()
                    ActivityCompat.requestPermissions(this@SignupActivity, PERMISSIONS, EXTERNAL_STORAGE_PERMISSION_CONSTANT)
                }
                builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                builder.show()
            } else {
                // No rationale is due for any permission after a denial, so the prompt can no
                // longer be shown; this dialog cannot be dismissed and OK closes the activity.
                val builder = android.support.v7.app.AlertDialog.Builder(this)
                builder.setTitle("Need Permissions")
                builder.setCancelable(false)
                builder.setMessage("This app needs storage, sms, phone, camera and location permissions." + "Please allow all permission manually.")
                builder.setPositiveButton("OK") { dialog, which ->
                    dialog.cancel()
                    finish()
                }
                builder.show()
            }
        }
    }

    private fun do_providerAPI(vendorName: String, vendorMobile: String, vendorPassword: String, agencyName: String, vendorAddress: String, vendorCity: City?) {
        val sendOtpJob = OtpAsyncTask(this@SignupActivity, vendorName, vendorMobile, vendorPassword, agencyName, vendorAddress, vendorCity)
        sendOtpJob.execute()
    }

    /**
     * Inner so it can read the activity's mapList from both the background and UI steps.
     */
    private inner class OtpAsyncTask(var context: Context, var vendorName: String, var vendorMobile: String, var vendorPassword: String, var agencyName: String, var vendorAddress: String, var vendorCity: City?)
        : AsyncTask<Void, Void, String>() {

        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            // The activity's own ProgressDialog class from utils, not the platform one.
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        /**
         * Runs off the UI thread; only the mobile number is posted to create-otp, and a failed
         * upload returns null without posting.
         */
        override fun doInBackground(vararg params: Void?): String? {
            val response: String?
            val implementation = WebserviceImplementation()
            val list = ArrayList<BasicNameValuePair>(1)

            list.add(BasicNameValuePair("mobile", vendorMobile))
            // Photos are uploaded to S3 before the OTP is requested
            val s3Wrapper = S3Wrapper()
            // A false return skips the OTP request and leads onPostExecute to the upload error
            // message.
            if (!s3Wrapper.sendVendorPhotoToS3(mapList!!, this@SignupActivity)) {
                response = null
            } else {
                // Address is AppConstant.appUrl followed by v1/providers/create-otp.
                response = implementation.postService(AppConstant.appUrl + "v1/providers/create-otp", list)
            }
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The dialog is dismissed before the result is handled, on both success and failure.
            if (progressDialog?.isShowing!!) {
                progressDialog?.dismiss()
            }
            if (result != null) {
                try {
                    // Expects a boolean "status"; when true, "data" holds the OTP as a string of
                    // digits, e.g. {"status":true,"data":"4821"} sends otp 4821; when false,
                    // "message" is shown.
                    val obj = JSONObject(result)
                    if (obj.getBoolean("status")) {
                        val data = obj.getString("data")
                        val i = Intent(context, ValidateSignUpOtpActivity::class.java)
                        i.putExtra("name", vendorName)
                        i.putExtra("mobile", vendorMobile)
                        i.putExtra("password", vendorPassword)
                        i.putExtra("agencyname", agencyName)
                        i.putExtra("address", vendorAddress)
                        // Only the city's id is passed on, not its name.
                        i.putExtra("city", vendorCity?.city_id)
                        i.putExtra("otp", Integer.parseInt(data))
                        i.putExtra("profile_photo", mapList!!["photo"])
                        i.putExtra("id_proof", mapList!!["id_proof"])
                        // Clearing the task means going back from the OTP screen does not return
                        // to this form.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        context.startActivity(i)
                    } else {
                        Toast.makeText(context, obj.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    // Malformed JSON or a missing key lands here.
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            } else {
                // A null result means the upload reported failure or no reply came back; both show
                // this message.
                Toast.makeText(context, "Error in photo upload, please try again.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
