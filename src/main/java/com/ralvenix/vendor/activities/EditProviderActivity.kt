/*
 * Lets a signed-in provider edit their profile. On creation it reads the stored provider id,
 * fetches the current details in a background task and fills the form with them. The two camera
 * buttons capture a profile photo or an ID proof into files under external storage, and each file
 * name is recorded in mediaList and in _documentOne or _documentTwo. On submit the form is checked
 * field by field, then a second background task passes mediaList to S3Wrapper.sendVendorPhotoToS3
 * and, only if that returns true, posts the edits. A successful reply is written to the "vendor"
 * preferences and the activity finishes with RESULT_OK.
 */
package com.ralvenix.vendor.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ralvenix.vendor.R
import com.ralvenix.vendor.adapter.GeoAutoCompleteAdapter
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.City
import com.ralvenix.vendor.models.ProviderBean
import com.ralvenix.vendor.utils.CommonUtils
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.utils.S3Wrapper
import com.ralvenix.vendor.utils.Utilities
import com.ralvenix.vendor.webservice.WebserviceImplementation

import java.io.File
import java.util.Locale

import kotlinx.android.synthetic.main.activity_edit_provider.*

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject

class EditProviderActivity : AppCompatActivity() {

    /**
     * Opened in onCreate; the same "vendor" file is rewritten by EditProviderAsyncTask after a
     * successful save.
     */
    var vendorSharedPreferences: SharedPreferences? = null
    /**
     * Last city picked from the suggestion list; stays null until the user picks one, which the
     * city check on submit relies on.
     */
    var item: City? = null
    var geoAdapter: GeoAutoCompleteAdapter? = null
    /**
     * Read from the "provider_id" preference, 0 when the key is missing, and sent unchanged in
     * both requests.
     */
    var providerId: Int = 0
    /**
     * City id sent on save: first taken from the server reply, then replaced by the id of any
     * suggestion the user picks.
     */
    var _vendorCityId: Int? = 0
    /**
     * Profile photo file name: a fresh capture from mediaList if there is one, else the server's
     * document_one; the text "null" counts as absent on submit.
     */
    var _documentOne: String? = null
    /**
     * ID proof file name, filled the same way from mediaList["id_proof"] or the server's
     * document_two.
     */
    var _documentTwo: String? = null
    var provider: ProviderBean? = null
    /**
     * Name of the latest capture file, shaped as kind_millis.jpg.
     */
    var fileName: String? = null
    /**
     * Target of the capture in progress; onActivityResult reads it, so it is also saved in the
     * instance bundle.
     */
    var outFile: File? = null
    /**
     * Maps "photo" or "id_proof" to the captured file name; a second capture of the same kind
     * replaces the first entry.
     */
    var mediaList: HashMap<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_provider)
        setSupportActionBar(toolbar)

        vendorcity.setThreshold(0)
        vendorSharedPreferences = getSharedPreferences("vendor", Context.MODE_PRIVATE)
        // Falls back to 0 when no provider id was stored.
        providerId = vendorSharedPreferences!!.getInt("provider_id", 0)

        geoAdapter = GeoAutoCompleteAdapter(this)


        vendorcity.setAdapter(geoAdapter)
        vendorcity.setLoadingIndicator(pb)
        vendorcity.setOnItemClickListener(object : AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                TODO("not implemented")
            }

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A picked suggestion shows as "city,state", its city_id is parsed to an Int
                // (parseInt throws on non-numeric text), and the cursor moves to the end.
                item = geoAdapter!!.getItem(position)
                vendorcity.setText(item!!.city_name + "," + item!!.state_name)
                _vendorCityId = Integer.parseInt(item!!.city_id)
                vendorcity.setSelection(vendorcity.text.length)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
                TODO("not implemented")
            }
        })

        // showProviderDetails reads mediaList, which is only assigned further down; this works
        // because onPostExecute is posted to the main thread and runs after onCreate returns.
        ShowProviderAsyncTask(this, providerId).execute()

        //EditProvider Button Click
        signupBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                var vendorName = vendorName.text.toString()
                var vendorMobile = vendormobile.text.toString()
                var agencyName = agencyname.text.toString()
                var vendorAddress = vendoraddress.text.toString()
                var profile_photo = _documentOne
                var id_proof = _documentTwo

                // Both documents are required first: a photo that is neither null nor the text
                // "null" in any case, and a non-blank ID proof. Otherwise only the toast shows and
                // no field is checked.
                if (profile_photo!= null && !profile_photo.equals("null",true) && !id_proof.isNullOrBlank()) {
                    // Checks run in order and stop at the first failing field, so only one error
                    // shows per tap.
                    if (vendorName.isNullOrBlank()) {
                        input_vendorname.isErrorEnabled = true
                        input_vendorname.setError("Please enter name")
                    } else if (vendorMobile.isNullOrBlank()) {
                        input_vendormobile.isErrorEnabled = true
                        input_vendormobile.setError("Please enter mobile")
                    } else if (vendorMobile.length != 10) {
                        input_vendormobile.isErrorEnabled = true
                        input_vendormobile.setError("Please enter only 10 digit mobile number")
                    } else if (agencyName.isNullOrBlank()) {
                        input_agencyname.isErrorEnabled = true
                        input_agencyname.setError("Please enter agency name")
                    } else if (vendorAddress.isNullOrBlank()) {
                        input_vendoraddress.isErrorEnabled = true
                        input_vendoraddress.setError("Please enter address")
                    } else if (vendorcity.getText().toString().isNullOrBlank() && item == null) {
                        input_vendorcity.isErrorEnabled = true
                        input_vendorcity.setError("Please enter city name")
                    } else {
                        // _vendorCityId is sent as text, for example 12 becomes "12".
                        edit_provider(vendorName, vendorMobile, agencyName, vendorAddress, _vendorCityId.toString(),profile_photo,id_proof)
                    }
                }
                else{
                    Toast.makeText(this@EditProviderActivity, "Please upload ID Proof picture.", Toast.LENGTH_LONG).show()
                }
            }
        })

        // Restores captures made before the activity was recreated; with no bundle the map starts
        // empty.
        mediaList = savedInstanceState?.getSerializable("mediaList") as HashMap<String, String>? ?: HashMap()
        outFile = savedInstanceState?.getSerializable("outFile") as File?

        action_camera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Request code 1 selects the photo branch in onActivityResult; "photo" becomes the
                // file prefix and the mediaList key.
                onCameraAction("photo", 1)
            }
        })

        attach_idproof.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Request code 2 selects the ID proof branch; "id_proof" is the prefix and key.
                onCameraAction("id_proof", 2)
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may outlive this activity: its target file and the photos taken so far come back in onCreate.
        outState.putSerializable("outFile", outFile)
        outState.putSerializable("mediaList", mediaList)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1 -> {
                if (resultCode == RESULT_OK) {
                    try {
                        // Compresses the file in place before recording it; if this or anything
                        // after it throws, the error is printed and the earlier document stays in
                        // place.
                        CommonUtils.compressImage(outFile!!.path)
                        val path = outFile!!.absolutePath
                        if (path != null) {
                            Glide.with(this)
                                .load(File(path))
                                .thumbnail(0.5f)
                                .apply(RequestOptions().placeholder(R.drawable.if_profle_1055000).error(R.drawable.if_profle_1055000))
                                .into(profile_image)

                            // Both records are needed: mediaList drives the upload and
                            // _documentOne is the name posted as profile_photo.
                            mediaList!!.put("photo", outFile!!.name)
                            _documentOne = outFile!!.name
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
            2 -> {
                if (resultCode == RESULT_OK) {
                    try {
                        CommonUtils.compressImage(outFile!!.path)
                        // The ID proof shows its file name as text rather than a preview image.
                        attached_idproof.setText(outFile!!.name)
                        mediaList!!.put("id_proof", outFile!!.name)
                        _documentTwo = outFile!!.name
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Builds a new file, grants every matching camera app access to it and starts the capture. For
     * example, name "photo" at millis 12345 gives "photo_12345.jpg" in the ralvenix folder.
     */
    fun onCameraAction(name:String, requestCode: Int){
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // With no app able to take pictures, the tap does nothing.
        if (intent.resolveActivity(packageManager) != null) {
            try {
                val dir = File(Environment.getExternalStorageDirectory().absolutePath + "/ralvenix")
                dir.mkdirs()

                fileName = String.format(Locale.US, "%s_%d.jpg", name, System.currentTimeMillis())
                outFile = File(dir, fileName)

                // Removes any leftover file with the same name so the camera writes into an empty
                // target.
                if (outFile!!.exists()) {
                    outFile!!.delete()
                }
            } catch (ex: Exception) {
            }

            if (outFile != null) {
                // The content URI's authority comes from file_provider_authority and must match
                // the FileProvider declared for the app.
                val uri =
                        FileProvider.getUriForFile(this@EditProviderActivity, getString(R.string.file_provider_authority), outFile!!)

                val resolvedIntentActivities = packageManager
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

                // Each package that can handle the intent gets read and write access, because the
                // chosen camera app writes the image through this URI.
                for (resolvedIntentInfo in resolvedIntentActivities) {
                    val packageName = resolvedIntentInfo.activityInfo.packageName
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                // With EXTRA_OUTPUT set, the camera writes to outFile, so onActivityResult reads
                // the file instead of the returned intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(intent, requestCode)
            }
        }
    }

    /**
     * Loads the provider's current record and fills the form; created with the activity's provider
     * id.
     */
    inner class ShowProviderAsyncTask(var context: Context, var provider_id: Int) : AsyncTask<Void, Void, String>() {

        var progressDialog: ProgressDialog? = null
        var result: String? = null

        override fun onPreExecute() {
            super.onPreExecute()

            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun doInBackground(vararg p0: Void?): String? {
            var implementation: WebserviceImplementation = WebserviceImplementation()
            val param = ArrayList<NameValuePair>(1)
            param.add(BasicNameValuePair("provider_id", provider_id.toString()))
            // Posts provider_id to the showprovider endpoint and hands the raw reply string to
            // onPostExecute.
            return implementation.postService(AppConstant.appUrl + "v1/providers/showprovider", param)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // The dialog is closed before the reply is handled so it does not stay up when parsing
            // fails.
            if (progressDialog!!.isShowing){
                progressDialog!!.dismiss()
            }

            // A null reply leaves the form empty with no message.
            if (result!=null){
                showProviderDetails(result)
            }
        }

        fun showProviderDetails(result: String?) {
            try {
                var jsonObject: JSONObject = JSONObject(result)
                var jsonData: JSONObject? = jsonObject.getJSONObject("data")

                if (jsonData != null){
                    var _providerId = jsonData.getInt("provider_id")
                    var _providerName = jsonData.getString("name")
                    var _providerMobile = jsonData.getString("mobile")
                    var _providerEmail = jsonData.getString("email")
                    var _providerAgencyName = jsonData.getString("agency_name")
                    var _providerCityName = jsonData.getString("city_name")
                    var _isVerify = jsonData.getInt("is_verify")
                    _vendorCityId = jsonData.getInt("city_id")
                    // A capture already in mediaList wins over the server value, so a photo taken
                    // before recreation is not lost.
                    _documentOne = mediaList!!["photo"] ?: jsonData.getString("document_one")
                    var _providerAddress = jsonData.getString("address")
                    _documentTwo = mediaList!!["id_proof"] ?: jsonData.getString("document_two")

                    vendorName.setText(_providerName)
                    vendormobile.setText(_providerMobile)
                    agencyname.setText(_providerAgencyName)
                    vendorcity.setText(_providerCityName)
                    vendorcity.setSelection(vendorcity.text.length)
                    vendoraddress.setText(_providerAddress)
                    // The server may send the text "null" for a missing ID proof; the label is
                    // only set for a real name.
                    if (_documentTwo!=null && !_documentTwo.equals("null",true)){
                        attached_idproof.setText(_documentTwo)
                    }

                    // Loads imgUrl + "vendor/" + name; if the load fails, the placeholder stays.
                    Glide.with(this@EditProviderActivity)
                            .load(AppConstant.imgUrl +"vendor/"+_documentOne)
                            .thumbnail(0.5f)
                            .apply(RequestOptions().placeholder(R.drawable.if_profle_1055000).error(R.drawable.if_profle_1055000))
                            .into(profile_image)

                    provider = ProviderBean(_providerId, _providerName, _providerEmail, _providerMobile, _providerAgencyName,
                            _providerAddress, _providerCityName, _vendorCityId!!, _documentOne!!, _documentTwo!!, _isVerify)
                }
            } catch (e: JSONException) {
                // Any missing or mistyped key in the reply ends up here, leaving fields filled
                // before that key in place.
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }
        }

    }

    fun edit_provider(vendorName: String, vendorMobile: String, agencyName: String, vendorAddress: String, vendorCity: String, profile_photo: String, id_proof: String) {
        // Runs the save task with already checked values; the activity's mediaList and providerId
        // are read inside the task.
        EditProviderAsyncTask(this, vendorName, vendorMobile, agencyName, vendorAddress, vendorCity, profile_photo, id_proof).execute()
    }

    /**
     * Uploads the captured files, then posts the edited profile, and on success stores the reply
     * and closes the activity.
     */
    inner class EditProviderAsyncTask(var context: Context, var vendorName: String, var vendorMobile: String, var agencyName: String, var vendorAddress: String, var vendorCity: String, var profile_photo: String, var id_proof: String) : AsyncTask<Void, Void, String>() {

        var progressDialog: ProgressDialog? = null
        var result: String? = null
        var uploaded: Boolean? = false

        override fun onPreExecute() {
            super.onPreExecute()

            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun doInBackground(vararg p0: Void?): String? {

            // With no mediaList the upload counts as done; otherwise the S3Wrapper result decides
            // whether the post happens.
            if (mediaList!=null) {

                var s3Wrapper = S3Wrapper()
                uploaded = s3Wrapper.sendVendorPhotoToS3(mediaList!!, this@EditProviderActivity)
            }
            else{
                uploaded = true
            }

            // A failed upload returns null without posting, which onPostExecute reports with the
            // generic toast.
            if (uploaded!!) {

                var implementation: WebserviceImplementation = WebserviceImplementation()
                val param = ArrayList<NameValuePair>(8)
                param.add(BasicNameValuePair("provider_id", providerId.toString()))
                param.add(BasicNameValuePair("name", vendorName))
                param.add(BasicNameValuePair("mobile", vendorMobile))
                param.add(BasicNameValuePair("agency_name", agencyName))
                param.add(BasicNameValuePair("address", vendorAddress))
                // A device id from Utilities is sent along with the profile fields.
                param.add(BasicNameValuePair("device_id", Utilities.generateDeviceId(context)))
                param.add(BasicNameValuePair("city_id", vendorCity))
                param.add(BasicNameValuePair("profile_photo", profile_photo))
                param.add(BasicNameValuePair("id_proof", id_proof))
                return implementation.postService(AppConstant.appUrl + "v1/providers/editprovider", param)
            }
            else{
                return null
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog!!.isShowing){
                progressDialog!!.dismiss()
            }

            if (result != null) {
                try {
                    var jsonResult: JSONObject = JSONObject(result)
                    // The status flag decides success; on true, the saved record comes from the
                    // server's data object, not from the form.
                    if (jsonResult.getBoolean("status")) {
                        var jsonData = jsonResult.getJSONObject("data")
                        var sharedPreferences = context.getSharedPreferences("vendor", Context.MODE_PRIVATE)
                        // commit writes synchronously, so the preferences are updated before
                        // finish runs; isLogin is set to true on every successful save.
                        sharedPreferences.edit().putInt("provider_id", jsonData.getInt("provider_id")).
                                putString("name", jsonData.getString("name")).
                                putString("mobile", jsonData.getString("mobile")).
                                putString("agency_name", jsonData.getString("agency_name")).
                                putString("address", jsonData.getString("address")).
                                putString("pincode", jsonData.getString("pincode")).
                                putString("document_one", jsonData.getString("document_one")).
                                putInt("city_id", jsonData.getInt("city_id")).
                                putInt("is_verify", jsonData.getInt("is_verify")).
                                putBoolean("isLogin", true).commit()

                        var intent = Intent()
                        // RESULT_OK tells the calling screen the profile changed; the intent
                        // carries no extras.
                        setResult(AppCompatActivity.RESULT_OK, intent)
                        finish()
                    }
                    else{
                        // Shows the server's message when status is false.
                        Toast.makeText(context, jsonResult.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            }
            else{
                // Reached when the upload failed or postService returned null.
                Toast.makeText(this@EditProviderActivity, "Please try again.Somethings has went wrong in the app!", Toast.LENGTH_LONG).show()
            }
        }
    }
}
