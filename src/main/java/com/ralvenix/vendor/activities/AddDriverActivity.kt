/*
 * Lets a vendor register a driver: the screen collects a driver photo, an optional ID proof and a
 * driving license picture from the camera, checks the form fields, and after a confirmation dialog
 * uploads the pictures and posts the driver's details. onCameraAction sets outFile before starting
 * the camera, and onActivityResult compresses that same file and stores its name in mediaList
 * under a key chosen by the request code. Both fields are saved in onSaveInstanceState and
 * restored in onCreate, so a result can still be matched after the activity is recreated.
 * AddDriverAsyncTask first passes mediaList to S3Wrapper.sendDriverPhotoToS3 and posts the form
 * only when that returns true. The JSON reply then decides whether the activity finishes with
 * RESULT_OK.
 */
package com.ralvenix.vendor.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ralvenix.vendor.R
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.utils.CommonUtils
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.utils.S3Wrapper
import com.ralvenix.vendor.webservice.WebserviceImplementation

import kotlinx.android.synthetic.main.activity_adddriver.*

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject

class AddDriverActivity : AppCompatActivity() {
    /**
     * Maps a picture kind ("photo", "id_proof" or "dl") to the file name of its capture. Retaking
     * the same kind replaces the earlier name.
     */
    var mediaList: HashMap<String, String>? = null
    var fileName: String? = null
    /**
     * Target file of the capture in progress. onActivityResult reads it, so it must still point at
     * the file handed to the camera.
     */
    var outFile: File? = null
    var shareVendor: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adddriver)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        shareVendor = getSharedPreferences("vendor", Context.MODE_PRIVATE)
        // provider_id and city_id fall back to 0 when they are absent, and the click handler
        // treats 0 as not logged in.
        val providerId = shareVendor!!.getInt("provider_id", 0)
        val cityId = shareVendor!!.getInt("city_id", 0)
        // Checks run in order and stop at the first failure: photo, license picture, name, license
        // number, mobile, then address. Email is never checked. For example, a mobile of "98765"
        // is not blank but has length 5, so the 10-digit error is shown.
        addDriverBtn.setOnClickListener {
            if (providerId != 0 && cityId != 0) {
                if (mediaList == null || !mediaList!!.containsKey("photo")) {
                    Toast.makeText(this, "Please add driver photo", Toast.LENGTH_LONG).show()
                } else {
                    if (mediaList != null) {
                        if (!mediaList!!.containsKey("dl")) {
                            Toast.makeText(this, "Please upload driver license picture ", Toast.LENGTH_LONG).show()
                            return@setOnClickListener
                        }
                    }
                    if (driverName.text.toString().isBlank()) {
                        input_drivername.isErrorEnabled = true
                        input_drivername.error = "Please enter driver name"
                    }
                    else if (dlnumber.text.toString().isBlank()) {
                        input_dlnumber.error = "Please enter driving license number"
                        input_dlnumber.isErrorEnabled = true
                    }
                    else if (drivermobile.text.toString().isBlank()) {
                        input_drivermobile.isErrorEnabled = true
                        input_drivermobile.error = "Please enter driver mobile number"
                    }
                    else if (drivermobile.text.toString().length != 10) {
                        input_drivermobile.isErrorEnabled = true
                        input_drivermobile.error = "Please enter only 10 digit mobile number"
                    }
                    else if (driveraddress.text.toString().isBlank()) {
                        input_driveraddress.isErrorEnabled = true
                        input_driveraddress.error = "Please enter driver address"
                    }
                    else
                    {
                        do_addDriver(this@AddDriverActivity, providerId, driverName.text.toString(), driveremail.text.toString(), drivermobile.text.toString(), driveraddress.text.toString(),cityId, dlnumber.text.toString())
                    }
                }
            } else {
                // When the provider or city id is missing, the message is shown on the address
                // field.
                input_driveraddress.error = "You have not valid crediential,please logout and login again"
                input_driveraddress.isErrorEnabled = true
            }
        }
        // On first launch the bundle is null, so an empty map is used. After recreation the saved
        // map and camera target come back. The cast assumes the bundle holds a HashMap.
        mediaList = savedInstanceState?.getSerializable("mediaList") as HashMap<String, String>? ?: HashMap()
        outFile = savedInstanceState?.getSerializable("outFile") as File?
        action_cameraDriver.setOnClickListener {
            // Request codes 1, 2 and 3 correspond to "photo", "id_proof" and "dl" in
            // onActivityResult, and the two must stay aligned.
            onCameraAction("photo", 1)
        }
        attach_pid.setOnClickListener {
            onCameraAction("id_proof", 2)
        }
        attach_dl.setOnClickListener {
            onCameraAction("dl", 3)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may outlive this activity: its target file and the photos taken so far come back in onCreate.
        outState.putSerializable("outFile", outFile)
        outState.putSerializable("mediaList", mediaList)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each branch compresses the file at outFile in place and then records its name. Any
        // exception, including a null outFile, is printed and the picture is not recorded. A
        // non-OK result, such as a cancelled camera, leaves mediaList unchanged.
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK) {
                run {
                    try {
                        CommonUtils.compressImage(outFile!!.path)
                        val selectedImagePath = outFile?.absolutePath
                        if (selectedImagePath != null) {
                            // The profile drawable shows while the image loads and also replaces
                            // it if loading fails.
                            Glide.with(this).load(File(selectedImagePath)).thumbnail(0.5f).apply(
                                RequestOptions().placeholder(R.drawable.if_profle_1055000).error(
                                    R.drawable.if_profle_1055000)).into(driver_profile)
                            mediaList!!["photo"] = outFile?.name!!
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            2 -> if (resultCode == Activity.RESULT_OK) {
                try {
                    CommonUtils.compressImage(outFile!!.path)
                    val attachedName = findViewById<TextView>(R.id.attached_pid)
                    attachedName.text = outFile?.name!!
                    mediaList!!["id_proof"] = outFile?.name!!

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            3 -> if (resultCode == Activity.RESULT_OK) {
                try {
                    CommonUtils.compressImage(outFile!!.path)
                    val attachedName = findViewById<TextView>(R.id.attached_dl)
                    attachedName.text = outFile?.name!!
                    mediaList!!["dl"] = outFile?.name!!

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun onCameraAction(name: String, requestCode: Int) {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (captureIntent.resolveActivity(packageManager) != null) {
            try {
                // Pictures go to a "ralvenix" folder on external storage, named from the kind plus
                // the current milliseconds, for example "dl_<millis>.jpg". Any earlier file with
                // that name is deleted first.
                val rootFolder = File(Environment.getExternalStorageDirectory().absolutePath + "/ralvenix")
                rootFolder.mkdirs()
                fileName = String.format(Locale.US, "%s_%d.jpg", name, System.currentTimeMillis())
                outFile = File(rootFolder, fileName!!)
                if (outFile!!.exists()) {
                    outFile!!.delete()
                }
            } catch (ignore: Exception) {
                // capture is only started when a target file could be prepared
            }
            if (outFile != null) {
                val authority = getString(R.string.file_provider_authority)
                // The camera receives a FileProvider content URI rather than a raw path.
                // getUriForFile needs the authority to match the app's declared provider, and the
                // folder must be covered by that provider's paths.
                val outUri = FileProvider.getUriForFile(this, authority, outFile!!)
                // Every app that can handle the capture intent is granted read and write access to
                // the URI, so whichever one the user picks can write the image.
                val resolveInfoList = packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resolveInfoList) {
                    grantUriPermission(resolveInfo.activityInfo.packageName, outUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outUri)
                // The request code comes back in onActivityResult and tells which picture was
                // taken.
                startActivityForResult(captureIntent, requestCode)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * The toolbar's up arrow behaves like the back button. Other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }
    /**
     * Only forwards to showInfoAlert, so nothing is sent until the user confirms.
     */
    private fun do_addDriver(context:Context,provider_id: Int,name:String, email: String, mobile: String, address: String, city_id: Int, dlnumber: String){
        showInfoAlert(context, provider_id, name, email, mobile, address, city_id, dlnumber)

    }
    fun showInfoAlert(context: Context,provider_id: Int,name:String, email: String, mobile: String, address: String, city_id: Int, dlnumber: String){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_important))
        builder.setMessage(R.string.app_driverwarning)
        // The dialog cannot be dismissed by tapping outside it. "Got it" starts the upload task,
        // and "Cancel" closes the dialog while keeping the form as it is.
        builder.setCancelable(false)
        builder.setPositiveButton("Got it"){ dialog, which ->
            AddDriverAsyncTask(context, provider_id, name, email, mobile, address, city_id, dlnumber).execute()
        }
        builder.setNegativeButton("Cancel"){ dialog , which ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }


    /**
     * Declared as an inner class so it can read mediaList and call setResult and finish on the
     * activity.
     */
    private inner class AddDriverAsyncTask constructor(
            var context: Context,
            var provider_id: Int,
            var name: String,
            var email: String,
            var mobile: String,
            var address: String,
            var city_id: Int,
            var dlnumber: String
    )
        : AsyncTask<Void, Void, String>() {

        var progressDialog: ProgressDialog? = null

        /**
         * Runs on a background thread. It returns null when the picture upload reports failure,
         * and otherwise returns the response string from the post.
         */
        override fun doInBackground(vararg p0: Void?): String? {
            val s3Wrapper = S3Wrapper()
            return if(s3Wrapper.sendDriverPhotoToS3(mediaList!!,this@AddDriverActivity))
            {
                val serviceImplementation=WebserviceImplementation()
                val data = ArrayList<BasicNameValuePair>(10)
                data.add(BasicNameValuePair("provider_id", "$provider_id"))
                data.add(BasicNameValuePair("name", name))
                data.add(BasicNameValuePair("email", email))
                data.add(BasicNameValuePair("mobile", mobile))
                data.add(BasicNameValuePair("address", address))
                data.add(BasicNameValuePair("dl_number", dlnumber))
                data.add(BasicNameValuePair("city_id", "$city_id"))
                // A string template turns a missing key into "null". The photo and license picture
                // are checked before submission, so both keys are present here.
                data.add(BasicNameValuePair("profile_photo", "${mediaList!!["photo"]}"))
                // The id_proof picture is optional: without one an empty name is sent.
                data.add(BasicNameValuePair("id_proof", mediaList!!["id_proof"] ?: ""))
                data.add(BasicNameValuePair("dl_photo", "${mediaList!!["dl"]}"))
                // Posts the collected fields to the driver endpoint under AppConstant.appUrl.
                serviceImplementation.postService(AppConstant.appUrl+ "v1/providers/driver" , data)
            }else
            {
                null
            }


        }

        /**
         * The progress dialog is shown before the background work starts and is dismissed in
         * onPostExecute.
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
            if (result != null) {
                // The response must be a JSON object with a boolean "status" and a "message". Any
                // other body shows "Connection Error".
                try {
                    val jsonresult = JSONObject(result)
                    val status: Boolean = jsonresult.getBoolean("status")
                    // On success the activity returns RESULT_OK and finishes. The server's message
                    // is toasted whether or not the status is true.
                    if (status) {
                        val intent= Intent()
                        setResult(Activity.RESULT_OK,intent)
                        finish()
                    }
                    Toast.makeText(context, jsonresult.getString("message"), Toast.LENGTH_LONG).show()
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            } else {
                // A null result means the upload step failed or the post produced no response.
                Toast.makeText(context, "Try again something is going wrong.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
