/*
 * Loads one driver's record from the web service into a form, lets the user replace the driver
 * photo, ID proof and driving-licence pictures with the camera, and posts the edited record back.
 * onCreate reads provider_id and city_id from the "vendor" preferences and driver_id from the
 * launching intent, then starts ShowDriverAsyncTask to fill the form. Camera taps go through
 * onCameraAction and come back in onActivityResult, which records each new file name in mediaList
 * and in the matching document field. Save validates the fields, asks for confirmation in
 * showInfoAlert, then EditDriverAsyncTask hands mediaList to S3Wrapper and posts the form.
 * mediaList and outFile survive activity recreation through onSaveInstanceState.
 */
package com.ralvenix.vendor.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.TextInputLayout
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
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

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.util.Locale

import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject

class EditDriverActivity : AppCompatActivity() {
    /**
     * File the camera app writes the current capture into; set by onCameraAction and read back in
     * onActivityResult, so only the latest capture request is tracked.
     */
    var outFile: File? = null
    var fileName: String? = null
    /**
     * Defaults to 0 when the preference is missing; a 0 here or in city_id blocks saving with a
     * credentials error.
     */
    var provider_id : Int? = 0
    /**
     * Taken from the "driver_id" intent extra, 0 if the extra is absent, and sent with both the
     * load and the edit requests.
     */
    var driver_id : Int? = 0
    var city_id :Int? = 0
    var shareVendor : SharedPreferences? = null
    /**
     * Maps the keys "photo", "id_proof" and "dl" to file names of pictures captured in this
     * screen; names loaded from the server are not put here.
     */
    var mediaList: HashMap<String, String>? = null

    /**
     * File names sent as profile_photo, id_proof and dl_photo on save; filled from the server on
     * load or from a new capture, and the text "null" (any case) is treated as no document.
     */
    var document_one : String? = null
    var document_two : String? = null
    var document_three : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adddriver)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        shareVendor = getSharedPreferences("vendor", Context.MODE_PRIVATE)
        provider_id = shareVendor!!.getInt("provider_id", 0)
        city_id = shareVendor!!.getInt("city_id" ,0)
        driver_id = intent.getIntExtra("driver_id" ,0)
        // Runs asynchronously; its onPostExecute reads mediaList, which is safe because it runs on
        // the main thread only after onCreate has finished and assigned mediaList below.
        ShowDriverAsyncTask(this ,provider_id!!,driver_id!!).execute()
        val addDriverBtn = findViewById<Button>(R.id.addDriverBtn)
        // The add-driver layout and its add button are reused, so only the button caption changes
        // here.
        addDriverBtn.text = "Save"
        findViewById<Button>(R.id.addDriverBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Missing credentials are reported on the address field, since the layout has no
                // general error area.
                if (provider_id == 0 || city_id == 0) {
                    findViewById<TextInputLayout>(R.id.input_driveraddress).error = "You have not valid crediential,please logout and login again"
                    findViewById<TextInputLayout>(R.id.input_driveraddress).isErrorEnabled = true
                } else if (document_three != null && !document_three.equals("null", true)) {
                    val dName = findViewById<EditText>(R.id.driverName)
                    if (dName.text.toString().isBlank()) {
                        findViewById<TextInputLayout>(R.id.input_drivername).isErrorEnabled = true
                        findViewById<TextInputLayout>(R.id.input_drivername).error = "Please enter driver name"
                    } else {
                        val dl = findViewById<EditText>(R.id.dlnumber)
                        if (dl.text.toString().isBlank()) {
                            findViewById<TextInputLayout>(R.id.input_dlnumber).error = "Please enter driving license number"
                            findViewById<TextInputLayout>(R.id.input_dlnumber).isErrorEnabled = true
                        } else {
                            val number = findViewById<EditText>(R.id.drivermobile)
                            if (number.text.toString().isBlank()) {
                                findViewById<TextInputLayout>(R.id.input_drivermobile).isErrorEnabled = true
                                findViewById<TextInputLayout>(R.id.input_drivermobile).error = "Please enter driver mobile number"
                            } else {
                                val drivermobile = findViewById<EditText>(R.id.drivermobile)
                                // Counts characters, not digits: "9876543210" passes while the
                                // nine-character "987654321" fails.
                                if (drivermobile.text.toString().length != 10) {
                                    findViewById<TextInputLayout>(R.id.input_drivermobile).isErrorEnabled = true
                                    findViewById<TextInputLayout>(R.id.input_drivermobile).error = "Please enter only 10 digit mobile number"
                                } else {
                                    val address = findViewById<EditText>(R.id.driveraddress)
                                    if (address.text.toString().isBlank()) {
                                        findViewById<TextInputLayout>(R.id.input_driveraddress).isErrorEnabled = true
                                        findViewById<TextInputLayout>(R.id.input_driveraddress).error = "Please enter driver address"
                                    } else {
                                        // Field values are read again at this point, so what is
                                        // sent is whatever the views hold at the moment Save
                                        // passes validation.
                                        do_editDriver(this@EditDriverActivity, provider_id!!, findViewById<EditText>(R.id.driverName).text.toString(), findViewById<EditText>(R.id.driveremail).text.toString(), findViewById<EditText>(R.id.drivermobile).text.toString(), findViewById<EditText>(R.id.driveraddress).text.toString(), city_id!!, findViewById<EditText>(R.id.dlnumber).text.toString(), driver_id!!)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this@EditDriverActivity, "Please upload driver's driving license picture", Toast.LENGTH_LONG).show()
                }
            }
        })
        // On a fresh start there is no bundle and mediaList becomes an empty map, so the later
        // non-null assertions on it hold.
        mediaList = savedInstanceState?.getSerializable("mediaList") as HashMap<String, String>? ?: hashMapOf()
        outFile = savedInstanceState?.getSerializable("outFile") as File?

        findViewById<CircleImageView>(R.id.action_cameraDriver).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Request codes 1, 2 and 3 select the photo, ID-proof and licence slots in
                // onActivityResult; the first argument becomes the file-name prefix.
                onCameraAction("photo",1)
            }
        })
        findViewById<TextView>(R.id.attach_pid).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                onCameraAction("id_proof",2)
            }
        })
        findViewById<TextView>(R.id.attach_dl).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                onCameraAction("dl",3)
            }
        })
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may outlive this activity: its target file and the photos taken so far come back in onCreate.
        outState.putSerializable("outFile", outFile)
        outState.putSerializable("mediaList", mediaList)
    }

    /**
     * The camera writes straight into outFile, so the result intent is not read; each branch
     * compresses that file in place, then records its name for its slot. Any exception is printed
     * and leaves the slot's earlier values as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        CommonUtils.compressImage(outFile!!.path)
                        // The preview path is rebuilt from external storage plus "/ralvenix" and
                        // the file name, the same folder onCameraAction writes into.
                        val myDir = Environment.getExternalStorageDirectory()
                        if (outFile!!.absolutePath != null) {
                            val folder = myDir.absolutePath + "/ralvenix"
                            val imgFile = File(folder, outFile!!.name)
                            Glide.with(this@EditDriverActivity)
                                    .load(imgFile)
                                    .thumbnail(0.5f)
                                    .apply(RequestOptions()
                                            .placeholder(R.drawable.if_profle_1055000)
                                            .error(R.drawable.if_profle_1055000))
                                    .into(findViewById<CircleImageView>(R.id.driver_profile))
                            // Stored under the same key S3Wrapper receives, and mirrored in
                            // document_one so the posted profile_photo matches the upload.
                            mediaList!!.put("photo", outFile!!.name)
                            document_one = outFile!!.name
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            2 -> {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        CommonUtils.compressImage(outFile!!.path)
                        // Shows the new file name in place of any loaded name.
                        findViewById<TextView>(R.id.attached_pid).setText(outFile!!.name)
                        mediaList!!.put("id_proof", outFile!!.name)
                        document_two = outFile!!.name
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            3 -> {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        CommonUtils.compressImage(outFile!!.path)
                        findViewById<TextView>(R.id.attached_dl).setText(outFile!!.name)
                        mediaList!!.put("dl", outFile!!.name)
                        document_three = outFile!!.name
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh target file named prefix_millis.jpg, e.g. "dl_" plus the current time in
     * milliseconds plus ".jpg", in the "/ralvenix" folder on external storage, and opens the
     * camera to write into it.
     */
    fun onCameraAction(name :String , requestCode : Int) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no app can handle image capture, nothing happens and no result will arrive.
        if (intent.resolveActivity(packageManager) != null) {
            try {
                val myDir = Environment.getExternalStorageDirectory()
                val folder = myDir.absolutePath + "/ralvenix"
                val cameraFolder = File(folder)
                // Creates the folder and any missing parents; an existing folder is left as is.
                cameraFolder.mkdirs()
                fileName = String.format(Locale.US, "%s_%d.jpg", name, System.currentTimeMillis())
                outFile = File(cameraFolder, fileName)
                // A leftover file with the same name is removed so the camera writes into an empty
                // target.
                if (outFile!!.exists()) {
                    outFile!!.delete()
                }
            } catch (e: Exception) {
            }
            if (outFile != null) {
                // The FileProvider authority comes from a string resource and must match the
                // provider declared for this app, or this call throws.
                val photoUri = FileProvider.getUriForFile(this@EditDriverActivity, getString(R.string.file_provider_authority), outFile!!)
                // Every camera app that can take the picture needs access to the shared file
                val resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, photoUri, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
                // Makes the camera write the full-size image into outFile instead of returning a
                // thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // The request code travels back unchanged to onActivityResult and selects the slot
                // there.
                startActivityForResult(intent, requestCode)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the main menu; this adds items to the action bar.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Home/Up button goes back to the previous screen.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Forwards straight to the confirmation dialog; nothing is sent until the user accepts it.
     */
    private fun do_editDriver( context: Context, provider_id:Int,name:String,email:String,mobile:String,address:String,city_id:Int,dlnumber: String,driver_id:Int ) {
            showInfoAlert(context,provider_id, name, email,mobile,address,city_id,dlnumber,driver_id)
    }

    /**
     * Non-cancellable dialog: "Got it" starts EditDriverAsyncTask with the values captured at Save
     * time, "Cancel" only closes the dialog and nothing is sent.
     */
    fun showInfoAlert(context: Context, provider_id:Int, name:String, email:String, mobile:String, address:String, city_id:Int,dlnumber: String,driver_id:Int) {

        val builder = AlertDialog.Builder(this@EditDriverActivity)
        builder.setTitle(getString(R.string.app_important))
        builder.setMessage(R.string.app_driverwarning)
        builder.setCancelable(false)

        builder.setPositiveButton("Got it", DialogInterface.OnClickListener { dialog, which ->
            EditDriverAsyncTask(context, provider_id, name, email, mobile, address, city_id ,dlnumber,driver_id).execute()
        })
        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Fetches one driver by provider_id and driver_id from the showdriver endpoint and fills the
     * form and document fields from the reply.
     */
    private inner class ShowDriverAsyncTask(var context: Context, var provider_id: Int, var driver_id : Int) : AsyncTask<Void, Void, String>() {
        lateinit var progressDialog : ProgressDialog

        override fun doInBackground(vararg p0: Void?): String? {
            val service = WebserviceImplementation()
            var list = ArrayList<BasicNameValuePair>(2)
            list.add(BasicNameValuePair("provider_id", provider_id.toString()))
            list.add(BasicNameValuePair("driver_id",driver_id.toString()))
            // Returns the raw response text; a null result is handled in onPostExecute as a
            // failure.
            return service.postService(AppConstant.appUrl + "v1/providers/showdriver", list)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread before doInBackground, so the dialog is already up when the
            // request starts.
            progressDialog = ProgressDialog(context)
            progressDialog.show()
            progressDialog.setMessage("Please wait...")
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog.isShowing())
                progressDialog.dismiss()
            if (result != null) {
                try {
                    // Expects an object with a boolean "status" and a "data" object; "data" is
                    // read before "status", so a reply without it ends in the JSONException branch
                    // and shows "Connection Error".
                    val jobj = JSONObject(result)
                    val data = jobj.getJSONObject("data")
                    if (jobj.getBoolean("status")) {
                        findViewById<EditText>(R.id.driverName).setText(data.getString("name"))
                        findViewById<EditText>(R.id.driveremail).setText(data.getString("email"))
                        findViewById<EditText>(R.id.drivermobile).setText(data.getString("mobile"))
                        findViewById<EditText>(R.id.dlnumber).setText(data.getString("dl_number"))
                        findViewById<EditText>(R.id.driveraddress).setText(data.getString("address"))
                        // These hold the file names already stored for the driver, or a capture taken
                        // before this load. A name stays unless a new capture replaces it, and it is then
                        // sent back unchanged on save.
                        document_one = mediaList!!["photo"] ?: data.getString("document_one")
                        document_two = mediaList!!["id_proof"] ?: data.getString("document_two")
                        document_three = mediaList!!["dl"] ?: data.getString("document_three")
                        // The text "null" in any case is not shown as an attached name.
                        if (document_three != null && !document_three.equals("null", true)) {
                            findViewById<TextView>(R.id.attached_dl).setText(document_three)
                        }
                        if (document_two != null && !document_two.equals("null", true)) {
                            findViewById<TextView>(R.id.attached_pid).setText(document_two)
                        }
                        // The profile picture is loaded from the image base URL under "driver/";
                        // the placeholder stays while it loads or if it fails.
                        val imgFile = AppConstant.imgUrl + "driver/" + document_one
                        Glide.with(this@EditDriverActivity)
                                .load(imgFile)
                                .thumbnail(0.5f)
                                .apply(RequestOptions()
                                        .placeholder(R.drawable.if_profle_1055000)
                                        .error(R.drawable.if_profle_1055000))
                                .into(findViewById<CircleImageView>(R.id.driver_profile))
                    } else {
                        Toast.makeText(context, "Try again something is going wrong.", Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(context, "Try again something is going wrong.", Toast.LENGTH_LONG).show()
            }
        }
    }
    /**
     * Uploads new captures, then posts every form field and the three document names to the
     * editdriver endpoint.
     */
    private inner class EditDriverAsyncTask(var context: Context, var provider_id: Int, var name: String, var email: String, var mobile: String, var address: String, var city_id: Int,var dlnumber :String,var driver_id:Int) : AsyncTask<Void, Void, String>() {
        lateinit var progressDialog : ProgressDialog
        /**
         * Result of the upload step; the edit request is sent only when it is true.
         */
        var uploaded: Boolean = false
        override fun doInBackground(vararg p0: Void?): String? {
            // New captures listed in mediaList go to S3Wrapper before anything is posted; a false
            // result skips the post and returns null, which shows the generic failure toast.
            if (mediaList != null) {
                uploaded = S3Wrapper().sendDriverPhotoToS3(mediaList!!, this@EditDriverActivity)
            } else {
                uploaded = true
            }
            if(uploaded) {
                val service = WebserviceImplementation()
                // Loaded document names are sent back unchanged, and any slot replaced by a
                // capture sends the new file name.
                var list = ArrayList<BasicNameValuePair>(10)
                list.add(BasicNameValuePair("provider_id", provider_id.toString()))
                list.add(BasicNameValuePair("driver_id",driver_id.toString()))
                list.add(BasicNameValuePair("name", name))
                list.add(BasicNameValuePair("email", email))
                list.add(BasicNameValuePair("mobile", mobile))
                list.add(BasicNameValuePair("address", address))
                list.add(BasicNameValuePair("dl_number", dlnumber))
                list.add(BasicNameValuePair("city_id", city_id.toString()))
                list.add(BasicNameValuePair("profile_photo", document_one))
                list.add(BasicNameValuePair("id_proof", document_two))
                list.add(BasicNameValuePair("dl_photo", document_three))
                return service.postService(AppConstant.appUrl + "v1/providers/editdriver", list)
            } else{
                return null
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Shown on the main thread before the upload and post begin, and dismissed in
            // onPostExecute.
            progressDialog = ProgressDialog(context)
            progressDialog.show()
            progressDialog.setMessage("Please wait...")
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if(progressDialog.isShowing())
                progressDialog.dismiss()
            if(result != null) {
                try {
                    val jobj = JSONObject(result)
                    // On success the caller gets RESULT_OK and this screen closes; the server's
                    // "message" is shown whether or not status is true.
                    if (jobj.getBoolean("status")) {
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    Toast.makeText(context, jobj.getString("message"), Toast.LENGTH_LONG).show()
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            } else {
                // Reached when the upload reports failure or the post returns no response.
                Toast.makeText(context,"Try again something is going wrong.",Toast.LENGTH_LONG).show()
            }
        }
    }
}
