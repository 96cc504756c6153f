/*
 * Lets a vendor register a cab: it loads cab models into a spinner, captures an RC photo with the
 * camera, checks the form, then uploads the photo and posts the cab details. onCreate starts
 * GetCabModelAsyncTask, whose spinner listener keeps cabModelNum up to date. The attach button
 * runs onCameraAction, and onActivityResult then compresses the photo and records its name in
 * document_three. The add button goes through showInfoAlert to do_addCab, which starts
 * AddCabAsyncTask only when cabModelNum is non-zero and document_three is set. outFile is kept
 * across activity recreation so a camera result can still find its file.
 */
package com.ralvenix.vendor.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.ralvenix.vendor.R
import com.ralvenix.vendor.adapter.CabModelAdapter
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.CabModel
import com.ralvenix.vendor.utils.CommonUtils
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.utils.S3Wrapper
import com.ralvenix.vendor.webservice.WebserviceImplementation
import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.ArrayList
import java.util.Locale

class AddCabActivity : AppCompatActivity() {
    var cabmodelList: ArrayList<CabModel>? = null
    /**
     * Id of the chosen cab model; 0 is the id of the "Select a cab model" placeholder, which
     * do_addCab rejects.
     */
    internal var cabModelNum: Int? = 0
    var shareVendor: SharedPreferences? = null
    var provider_id: Int? = 0
    /**
     * Name of the captured RC photo, set only after a successful camera result; it stays null
     * until then and blocks submission, and AddCabAsyncTask uses it both for the upload and for
     * the rc_photo field.
     */
    var document_three: String? = null
    /**
     * Camera target file; it is written to the saved state so it survives recreation while the
     * camera app is in front.
     */
    var outFile: File? = null
    var fileName: String? = null
    /**
     * Text of the registration field just before the latest edit, so afterTextChanged can revert
     * to it.
     */
    var changeVal: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addcab)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        shareVendor = this.getSharedPreferences(
                "vendor", Context.MODE_PRIVATE)

        // Falls back to 0 when no provider_id has been stored.
        provider_id = shareVendor!!.getInt("provider_id", 0)
        // Restores the camera target after recreation; on a fresh start the bundle is null and
        // outFile becomes null.
        outFile = savedInstanceState?.getSerializable("outFile") as File?
        GetCabModelAsyncTask(this@AddCabActivity,
                findViewById<Spinner>(R.id.cab_modelNumber), cabmodelList).execute()

        findViewById<View>(R.id.attach_rc).setOnClickListener { onCameraAction() }

        findViewById<EditText>(R.id.cab_registerName).addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                changeVal = s.toString()
                Log.d("Text--> ", changeVal)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Keep the registration number upper-case and alphanumeric, reverting any other input
                val content = s!!.toString()
                // Each setText below fires this watcher again, and this equality check ends the
                // chain. For example, with "AB1" and a typed "-", the field is reset to "AB1". The
                // nested pass then sees "AB1" against "AB1-" and sets "AB1" once more, and the
                // next pass finds the values equal and stops.
                if (changeVal != content)
                {
                    // Letters and digits are kept, with letters forced to upper case. Typing "ab1"
                    // becomes "AB1", and the cursor is moved to the end.
                    if (content.matches("[a-zA-Z0-9]+".toRegex())) {
                        findViewById<EditText>(R.id.cab_registerName).setText(content.toUpperCase())
                        findViewById<EditText>(R.id.cab_registerName).setSelection(content.length)
                    }
                    else if(content.equals("", ignoreCase = true)){
                        // A cleared field is allowed; the nested pass sees "" equal to "" and
                        // stops.
                        findViewById<EditText>(R.id.cab_registerName).setText("")
                    }
                    else{
                        // Any other character restores the previous text, upper-cased.
                        findViewById<EditText>(R.id.cab_registerName).setText(changeVal!!.toUpperCase())
                        findViewById<EditText>(R.id.cab_registerName).setSelection(changeVal!!.length)
                    }
                }
            }
        })

        findViewById<FloatingActionButton>(R.id.addCabBtn).setOnClickListener({
            showInfoAlert();
        })
    }

    /**
     * Non-cancelable warning; only "Got it" goes on to validation and submission with the current
     * form views.
     */
    fun showInfoAlert(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_important))
        builder.setMessage(R.string.app_cabwarning)
        builder.setCancelable(false)

        builder.setPositiveButton("Got it", DialogInterface.OnClickListener { dialog, which ->
            do_addCab(this@AddCabActivity, provider_id!!, findViewById<EditText>(R.id.cab_registerName),
                    findViewById<EditText>(R.id.cab_gpsNum), findViewById<CheckBox>(R.id.check_hasgps),
                    findViewById<CheckBox>(R.id.check_hasac),
                    findViewById<CheckBox>(R.id.check_hasluggage_carrier), findViewById<CheckBox>(R.id.check_haslcd))
        })

        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })

        val alertDialog = builder.create()
        alertDialog.show()
    }
    /**
     * Inner class so onItemSelected can write the activity's cabModelNum.
     */
    inner class GetCabModelAsyncTask(var context: Context, var cab_modelItems: Spinner,
                                     var cabmodelList: ArrayList<CabModel>?) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null

        protected override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        /**
         * Returns the raw body; a null or malformed reply is dealt with by the catch in
         * onPostExecute.
         */
        override fun doInBackground(vararg p0: Void?): String? {
            return WebserviceImplementation().getService(AppConstant.appUrl + "v1/providers/cabmodels")
        }

        protected override fun onPostExecute(response: String?) {
            super.onPostExecute(response)
            if (progressDialog!!.isShowing)
                progressDialog!!.dismiss()
            try {
                // Any parse failure, such as a missing "data" array or a missing field, goes to
                // the catch below and shows "Connection Error".
                val jsonResponse = JSONObject(response)
                cabmodelList = ArrayList()
                // Placeholder at index 0 with id 0, so spinner position n maps to list index n and
                // server models start at position 1.
                val firstModel = CabModel(0, "Select a cab model")
                cabmodelList!!.add(firstModel)
                val jsonData = jsonResponse.getJSONArray("data")
                // An empty "data" array leaves only the placeholder, so no model can be chosen.
                for (i in 0..jsonData.length() - 1) {
                    val jsonCabmodel = jsonData.getJSONObject(i)
                    val cabModelId = jsonCabmodel.getInt("cab_model_id")
                    val cabModelName = jsonCabmodel.getString("model_name")
                    val cabModel = CabModel(cabModelId, cabModelName)
                    cabmodelList!!.add(cabModel)
                }
                val adapter = CabModelAdapter(context, cabmodelList)
                cab_modelItems.adapter = adapter
                cab_modelItems.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                        if (cabmodelList != null) {
                            // pos indexes the same list given to the adapter; for example,
                            // position 2 yields the second server model's cab_model_id.
                            cabModelNum = cabmodelList!![pos].cab_model_id
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {

                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may outlive this activity: its target file comes back in onCreate.
        outState.putSerializable("outFile", outFile)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 3 matches startActivityForResult in onCameraAction. A cancelled capture
        // leaves document_three and the label unchanged.
        if (requestCode == 3 && resultCode == AppCompatActivity.RESULT_OK) {
            try {
                // Compresses the photo file before its name is recorded; if this throws, neither
                // the label nor document_three is set.
                CommonUtils.compressImage(outFile!!.path)
                val textview = findViewById<TextView>(R.id.attached_rc)
                textview.text = outFile!!.name
                document_three = outFile!!.name
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun onCameraAction() {
        // The intent is only used when some activity can handle image capture; otherwise the
        // button does nothing.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            try {
                // The photo goes to the ralvenix folder on external storage under a timestamped
                // name.
                val sdCard = Environment.getExternalStorageDirectory()
                val dir = File(sdCard.absolutePath + "/ralvenix")
                dir.mkdirs()
                // The name is "cab_" plus the current milliseconds, for example
                // "cab_<millis>.jpg".
                fileName = String.format(Locale.US, "%s_%d.jpg", "cab", System.currentTimeMillis())
                outFile = File(dir, fileName)
                // Removes any file already at that path before the camera writes to it.
                if (outFile!!.exists()) {
                    outFile!!.delete()
                }
            } catch (e: Exception) {
            }

            // The camera is started only when there is a target file to write into.
            if (outFile != null) {
                // The camera app gets a FileProvider content URI rather than a raw file path.
                val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), outFile!!)
                val resInfoList = packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                // Grants read and write access on the URI to each app that can handle the capture
                // intent, so whichever camera runs can write the photo.
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(takePictureIntent, 3)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Converts each checkbox to 0 or 1, then checks the form in a fixed order. The first failing
     * check shows a toast and stops: model chosen, photo taken, a GPS number when GPS is ticked,
     * then a registration number. Only when every check passes does it start AddCabAsyncTask.
     */
    private fun do_addCab(context: Context, provider_id: Int, cab_registerName: EditText,
                          cab_gpsNum: EditText, check_hasgps: CheckBox,
                          check_hasac: CheckBox, check_hasluggage_carrier: CheckBox, check_haslcd: CheckBox) {
        val cab_regnum = cab_registerName.text.toString()
        val gpsNum = cab_gpsNum.text.toString()
        var hasgps = 0
        if (check_hasgps.isChecked)
            hasgps = 1
        var hasAc = 0
        if (check_hasac.isChecked)
            hasAc = 1
        var has_lc = 0
        if (check_hasluggage_carrier.isChecked)
            has_lc = 1
        var has_lcd = 0
        if (check_haslcd.isChecked)
            has_lcd = 1

        // cabModelNum is still 0 when the placeholder is selected or the model list never loaded.
        if (cabModelNum == 0) {
            Toast.makeText(context, "Please select the cab model", Toast.LENGTH_LONG).show()
        } else if (document_three == null) {
            Toast.makeText(context, "Please upload RC Picture", Toast.LENGTH_LONG).show()
        } else {
            if (hasgps == 1) {
                // The GPS number is required only when the GPS box is ticked; otherwise an empty
                // value is sent.
                if (gpsNum.trim().isBlank()) {
                    Toast.makeText(context, "Please enter the gps number", Toast.LENGTH_LONG).show()
                    return
                }
            }
            if (cab_regnum.trim().isBlank()) {
                Toast.makeText(context, "Please enter cab RC Number", Toast.LENGTH_LONG).show()
            } else {
                AddCabAsyncTask(this@AddCabActivity, provider_id, cab_regnum, cabModelNum,
                        gpsNum, hasgps, hasAc, has_lc, has_lcd).execute()
            }
        }

    }


    /**
     * Takes plain values from do_addCab, so the background step reads no views; it only reads
     * document_three from the activity.
     */
    private inner class AddCabAsyncTask constructor(var context: Context, var provider_id: Int, var cabRegNum: String,
                                                    var cabModelNum: Int?, var cabGpsNum: String, var hasgps: Int,
                                                    var hasAc: Int, var haslc: Int, var hasLCD: Int) : AsyncTask<Void, Void, String>() {

        var progressDialog: ProgressDialog? = null

        protected override fun doInBackground(vararg p0: Void?): String? {
            var result: String? = null
            val s3 = S3Wrapper()
            // The photo is uploaded first; if that fails the post is skipped and result stays
            // null.
            val uploaded = s3.sendRCCabsPhotoToS3(document_three!!, this@AddCabActivity)
            if (uploaded) {
                val client = WebserviceImplementation()
                val nameValuePairs = ArrayList<NameValuePair>(8)
                nameValuePairs.add(BasicNameValuePair("provider_id", provider_id.toString()))
                nameValuePairs.add(BasicNameValuePair("reg_number", cabRegNum))
                nameValuePairs.add(BasicNameValuePair("cab_model_id", cabModelNum.toString()))
                nameValuePairs.add(BasicNameValuePair("gps_number", cabGpsNum))
                nameValuePairs.add(BasicNameValuePair("has_lc", haslc.toString()))
                nameValuePairs.add(BasicNameValuePair("has_lcd", hasLCD.toString()))
                nameValuePairs.add(BasicNameValuePair("has_gps", hasgps.toString()))
                nameValuePairs.add(BasicNameValuePair("has_ac", hasAc.toString()))
                // Sends the same file name that was passed to the upload.
                nameValuePairs.add(BasicNameValuePair("rc_photo", document_three!!))
                // A null reply here also leads to the generic error toast in onPostExecute.
                result = client.postService(AppConstant.appUrl + "v1/providers/cab", nameValuePairs)
            }
            return result
        }

        protected override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog!!.isShowing)
                progressDialog!!.dismiss()
            if (result != null) {
                try {
                    val jsonResponse = JSONObject(result)
                    // A true status returns RESULT_OK and closes the screen. The server message is
                    // shown either way. A missing "status" or "message" key throws JSONException
                    // and shows "Connection Error".
                    if (jsonResponse.getBoolean("status")) {
                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                    Toast.makeText(context, jsonResponse.getString("message"), Toast.LENGTH_LONG).show()
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            } else {
                // Reached when the upload failed or the post returned nothing.
                Toast.makeText(context, "Something has been wrong! please try again.", Toast.LENGTH_LONG).show()
            }
        }
    }

}
