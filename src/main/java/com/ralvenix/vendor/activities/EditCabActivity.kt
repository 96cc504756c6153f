/*
 * Lets a vendor edit one cab. It loads the list of cab models, then the cab's saved details, takes
 * an optional new photo of the RC document, and posts the changes. onCreate starts
 * GetCabModelAsyncTask; when it finishes, it builds the spinner list and starts ShowCabAsyncTask,
 * which fills the spinner and the form. The save button opens showInfoAlert, then do_editCab
 * checks the form, then EditCabAsyncTask uploads any new photo before posting. These steps share
 * several activity fields: cabModelNum (set by the spinner listener), document_three (from the
 * server or the camera), and outFile/fileName, which survive recreation through the saved instance
 * state.
 */
package com.ralvenix.vendor.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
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

import java.io.File
import java.util.Locale

import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject

class EditCabActivity : AppCompatActivity() {

    /**
     * Read from the "vendor" preferences in onCreate; it is 0 when no id has been stored.
     */
    var provider_id : Int? = 0
    /**
     * Model id of the spinner item the listener last reported. It stays 0 until a selection is
     * delivered, and do_editCab refuses to save while it is 0.
     */
    var cabModelNum: Int? = 0
    /**
     * Both ids come from intent extras and default to 0. cab_id identifies the cab in the showcab
     * and editcab requests. model_cab_id is only used to preselect the spinner.
     */
    var cab_id: Int? = 0
    var model_cab_id: Int? = 0
    var shareVendor: SharedPreferences? = null
    var cabmodelList: ArrayList<CabModel>? = null
    /**
     * Text of the registration field just before the latest edit, written by beforeTextChanged;
     * afterTextChanged uses it to roll back a rejected edit.
     */
    var changeVal : String? = null

    /**
     * Target file handed to the camera app. fileName is set only once a capture succeeds, and
     * document_three is the RC photo name sent as rc_photo.
     */
    var outFile: File? = null
    var fileName: String? = null
    var document_three : String? = null
    /**
     * Set by GetCabModelAsyncTask to the ShowCabAsyncTask it starts.
     */
    var showCab : ShowCabAsyncTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addcab)

        // Setup Toolbar
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        //Get Vendor data
        shareVendor = getSharedPreferences("vendor", Context.MODE_PRIVATE)
        provider_id = shareVendor!!.getInt("provider_id", 0)
        // On a first launch savedInstanceState is null, so both camera fields start as null.
        outFile = savedInstanceState?.getSerializable("outFile") as File?
        fileName = savedInstanceState?.getString("fileName")

        cab_id = intent.getIntExtra("cab_id", 0)
        model_cab_id = intent.getIntExtra("cab_model_id", 0)

        // Starts the load chain; ShowCabAsyncTask is started only after this task has parsed the
        // model list.
        GetCabModelAsyncTask(this,findViewById<Spinner>(R.id.cab_modelNumber),cabmodelList).execute()

        findViewById<TextView>(R.id.attach_rc).setOnClickListener{
            onCameraAction()
        }

        findViewById<EditText>(R.id.cab_registerName).addTextChangedListener(object: TextWatcher{
            // Each setText below runs this watcher again, and the loop stops once the text equals
            // what was there before the edit. Example: with "A" and a typed "b", "Ab" becomes
            // "AB", the next pass sees "AB" against "Ab" and sets "AB" again, and the third pass
            // sees "AB" equal to "AB" and stops.
            override fun afterTextChanged(input: Editable?) {
                val sInput = input!!.toString()
                if (changeVal != sInput){
                    if (sInput.matches(Regex("[a-zA-Z0-9]+"))){
                        findViewById<EditText>(R.id.cab_registerName).setText(sInput.toUpperCase())
                        findViewById<EditText>(R.id.cab_registerName).setSelection(sInput.length)
                    }
                    else if (sInput.equals("", ignoreCase = true)) {
                        findViewById<EditText>(R.id.cab_registerName).setText("")
                    }
                    else{
                        // A character outside letters and digits restores the previous text.
                        // Example: typing "-" after "AB" sets "AB" back, and the cursor goes to
                        // the end.
                        findViewById<EditText>(R.id.cab_registerName).setText(changeVal!!.toUpperCase())
                        findViewById<EditText>(R.id.cab_registerName).setSelection(changeVal!!.length)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                changeVal = s.toString()
                Log.d("Text--> ", changeVal)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        //Add Cab Button
        findViewById<FloatingActionButton>(R.id.addCabBtn).setOnClickListener {
            showInfoAlert()
        }
    }
    /**
     * The dialog cannot be dismissed by tapping outside. Only "Got it" reads the form views and
     * passes them to do_editCab; "Cancel" just closes it.
     */
    fun showInfoAlert(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.app_important))
        builder.setMessage(R.string.app_cabwarning)
        builder.setCancelable(false)
        builder.setPositiveButton(
            "Got it") { dialog, which ->
            do_editCab(this,provider_id!!,findViewById(R.id.cab_registerName), findViewById(R.id.cab_gpsNum),findViewById(R.id.check_hasgps),findViewById(R.id.check_hasac),findViewById(R.id.check_hasluggage_carrier),findViewById(R.id.check_haslcd))
        }
        builder.setNegativeButton( "Cancel") { dialog, which ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog. show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera may outlive this activity: its target file and the photo taken so far come back in onCreate.
        outState.putSerializable("outFile", outFile)
        outState.putString("fileName", fileName)
    }

    /**
     * Request code 3 matches the one used in onCameraAction. If outFile is null, the !! throws
     * into the catch and no field changes, so the previous photo name stays in use.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            if (requestCode == 3 && resultCode == RESULT_OK) {
                // Use outFile object
                CommonUtils.compressImage(outFile?.path!!)
                findViewById<TextView>(R.id.attached_rc).setText(outFile!!.name)
                document_three = outFile!!.name
                // Setting fileName as well as document_three makes the next save upload this file
                // before posting its name.
                fileName = outFile!!.name


            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when no app can handle the capture intent. Otherwise it makes a file named
     * "cab_" plus the current milliseconds, e.g. cab_1234567890123.jpg, in a "ralvenix" folder on
     * external storage.
     */
    fun onCameraAction() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File for Vehicle images
            // Create the File where the photo should go
            try {
                val folder = File(Environment.getExternalStorageDirectory().absolutePath + "/ralvenix")
                folder.mkdirs()
                outFile = File(folder, String.format(Locale.US, "%s_%d.jpg", "cab", System.currentTimeMillis()))
                if (outFile!!.exists()) {
                    outFile!!.delete()
                }
            } catch (ex: Exception) {
                // Error occurred while creating the File

            }

            // Continue only if the File was successfully created
            if (outFile != null) {
                val photoURI : Uri=  FileProvider.getUriForFile(
                        this,
                        getString(R.string.file_provider_authority),
                        outFile!!
                )
                // Grants read and write on the content URI to every activity that can take the
                // capture intent, so whichever camera app the user picks can write the photo.
                val resolvedIntentActivities = packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolvedIntent in resolvedIntentActivities) {
                    val packageName = resolvedIntent.activityInfo.packageName
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // The result returns to onActivityResult under request code 3.
                startActivityForResult(takePictureIntent, 3)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here; the Home/Up button goes back.
        when (item.itemId) {

            android.R.id.home -> {
                onBackPressed()
                // The Up arrow behaves like the back button, so no result is set.
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Checks run in this order: model chosen, GPS number when GPS is ticked, registration number,
     * RC photo. The first failure shows a toast and stops. Example: GPS ticked with a blank GPS
     * number reports only the GPS message, even if the registration is also blank.
     */
    private fun do_editCab(context: Context, provider_id: Int, cab_registerName: EditText, cab_gpsNum: EditText,
                                 check_hasgps: CheckBox, check_hasac: CheckBox, check_hasluggage_carrier: CheckBox, check_haslcd: CheckBox){
        var cabRegNum = cab_registerName.text.toString()
        var gpsNum = cab_gpsNum.text.toString()

        // Each checkbox is sent to the server as 1 or 0.
        val hasgps = if (check_hasgps.isChecked) 1 else 0
        val hasAc = if (check_hasac.isChecked) 1 else 0
        val has_lc = if (check_hasluggage_carrier.isChecked) 1 else 0
        val has_lcd = if (check_haslcd.isChecked) 1 else 0

        if (cabModelNum == 0){
            Toast.makeText(context,"Please select the cab model",Toast.LENGTH_LONG).show()
        }
        else{
            if (hasgps == 1){
                if(gpsNum.trim().isBlank())
                {
                    Toast.makeText(context,"Please enter the gps number",Toast.LENGTH_LONG).show()
                    return
                }
            }
            if (cabRegNum.trim().isBlank()){
                Toast.makeText(context,"Please enter cab registeration number",Toast.LENGTH_LONG).show()
            }else{
                if (document_three == null || document_three.equals("null",true)){
                    Toast.makeText(context,"Please upload RC Number.",Toast.LENGTH_LONG).show()
                    return
                }
                else
                {
                    // cabModelNum here is the activity field kept by the spinner listener, copied
                    // into the task when it is built.
                    EditCabAsyncTask(this,provider_id,cabRegNum, cabModelNum,gpsNum,hasgps,hasAc,has_lc,has_lcd).execute()
                }
            }
        }
    }
    /**
     * Runs the optional photo upload and the editcab request off the UI thread, then reports the
     * outcome on the UI thread.
     */
    private inner class EditCabAsyncTask(var context: Context, var provider_id: Int, var cabRegNum: String, var cabModelNum: Int?, var cabGpsNum: String, var hasGPS: Int,var hasAC: Int,var haslc: Int,var haslcd: Int): AsyncTask<Void, Void, String?>() {

        /**
         * True when the photo upload succeeded or no new photo was taken; only then is the request
         * sent.
         */
        var uploaded: Boolean? = false
        var progressDialog: ProgressDialog? = null

        /**
         * Runs on the UI thread before doInBackground, so the dialog covers the whole upload and
         * request.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }
        override fun doInBackground(vararg params: Void?): String? {
            var result: String? = null

            // fileName is set only by a successful capture. If it is set, the photo must upload to S3
            // before the edit is posted. Without a new photo, the existing document_three name is
            // sent again.
            if (fileName != null)
                uploaded = S3Wrapper().sendRCCabsPhotoToS3(fileName!!, this@EditCabActivity)
            else
                uploaded = true

            // A failed upload skips the request, leaving result null. onPostExecute then shows the
            // generic error.
            if (uploaded == true) {
                val implementation = WebserviceImplementation()
                val list = ArrayList<BasicNameValuePair>(9)
                list.add(BasicNameValuePair("cab_id", "${cab_id}"))
                list.add(BasicNameValuePair("provider_id", "${provider_id}"))
                list.add(BasicNameValuePair("reg_number", "${cabRegNum}"))
                // Taken from the spinner selection, which do_editCab has already checked is not 0.
                list.add(BasicNameValuePair("cab_model_id", "${cabModelNum}"))
                list.add(BasicNameValuePair("gps_number", "${cabGpsNum}"))
                list.add(BasicNameValuePair("has_lc", "${haslc}"))
                list.add(BasicNameValuePair("has_lcd", "${haslcd}"))
                list.add(BasicNameValuePair("has_gps", "${hasGPS}"))
                list.add(BasicNameValuePair("has_ac", "${hasAC}"))
                // Safe to assert because do_editCab refuses to start this task while document_three
                // is null.
                list.add(BasicNameValuePair("rc_photo", "${document_three!!}"))
                // The raw response string goes to onPostExecute unchanged.
                result = implementation.postService(AppConstant.appUrl + "v1/providers/editcab", list)
            }
            return result
        }
        /**
         * A status of true sets RESULT_OK and finishes the activity. The server's message is then
         * shown whatever the status is. A missing key or a body that is not JSON lands in the
         * catch as "Connection Error".
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            if (result != null){
                try {
                    val json = JSONObject(result)
                    if (json.getBoolean("status")){
                        var intent = Intent()
                        setResult(AppCompatActivity.RESULT_OK,intent)
                        finish()
                    }
                    // Also runs after finish(), so the message still appears as the screen closes.
                    Toast.makeText(context,json.getString("message"),Toast.LENGTH_LONG).show()
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }

            }else{
                Toast.makeText(context,"Something has been wrong! please try again.",Toast.LENGTH_LONG).show()
            }

        }
    }
    /**
     * Fetches the model list with a GET request, then, on the UI thread, builds the spinner list
     * and starts ShowCabAsyncTask.
     */
    private inner class GetCabModelAsyncTask(var context: Context, var cab_modelItems: Spinner,var cabmodelList: ArrayList<CabModel>?) : AsyncTask<Void, Void, String?>() {
        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun doInBackground(vararg params: Void?): String? {
            return WebserviceImplementation().getService(AppConstant.appUrl + "v1/providers/cabmodels")
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            try {
                // A response that cannot be parsed goes to the catch. The spinner then gets no
                // adapter and ShowCabAsyncTask is never started.
                var res = JSONObject(result)

                // Index 0 is a placeholder with model id 0. do_editCab treats cabModelNum 0 as no model
                // chosen.
                cabmodelList  = arrayListOf<CabModel>()
                cabmodelList!!.add(0, CabModel(0,"Select a cab model"))

                var cabModels = res.getJSONArray("data")

                // An empty "data" array leaves only the placeholder in the list.
                for (i in 0..cabModels.length() - 1) {
                    var cabModelId = cabModels.getJSONObject(i).getInt("cab_model_id")
                    var cabName = cabModels.getJSONObject(i).getString("model_name")
                    val newModel = CabModel(cab_model_id = cabModelId,model_name = cabName)
                    cabmodelList!!.add(newModel)
                }
                showCab = ShowCabAsyncTask(this@EditCabActivity, provider_id!! ,cab_id!!, cab_modelItems,cabmodelList)
                showCab?.execute()
            } catch (e: Exception) {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Posts the provider and cab ids to showcab. On the UI thread it then fills the spinner,
     * preselects the saved model, installs the selection listener and fills the form from the
     * response.
     */
    inner class ShowCabAsyncTask(var context: Context, var provider_id: Int, var cab_id : Int, var cab_modelItems: Spinner, var cabmodelList: ArrayList<CabModel>?) : AsyncTask<Void, Void, String?>(){

        var progressDialog: ProgressDialog? = null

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
            // The spinner is filled before the response is parsed, so the models appear even when
            // the cab details fail to load.
            val adp  = CabModelAdapter(context,cabmodelList)
            cab_modelItems.adapter = adp
            // Selects the first item whose id equals model_cab_id. Example: for ids [0, 5, 9] and
            // model_cab_id 9, position 2 is selected. When model_cab_id is 0 the placeholder at
            // position 0 matches. The listener below, not this loop, writes cabModelNum.
            for (i in cabmodelList?.indices!!) {
                if (cabmodelList!![i].cab_model_id == model_cab_id) {
                    cab_modelItems.setSelection(i)
                    break
                }
            }

            cab_modelItems.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (cabmodelList != null){
                        // position indexes the same list the adapter shows, so picking the
                        // placeholder sets cabModelNum back to 0.
                        cabModelNum = cabmodelList!![position].cab_model_id
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

            try {
                var res = JSONObject(result)
                // The form is filled only when status is true. getInt and getString throw on a
                // missing key, which skips the remaining fields and shows "Connection Error".
                if (res.getBoolean("status")){
                    var cabData =  res.getJSONObject("data")
                    // setText runs the registration watcher, so a lowercase letters-and-digits
                    // value such as "ka01ab" is shown as "KA01AB".
                    findViewById<EditText>(R.id.cab_registerName).setText(cabData.getString("reg_number"))
                    findViewById<EditText>(R.id.cab_gpsNum).setText(cabData.getString("gps_device_number"))

                    // Only the value 1 ticks a box; any other number clears it.
                    var accstatus = cabData.getInt("ac")
                    if (accstatus == 1){
                        findViewById<CheckBox>(R.id.check_hasac).setChecked(true)
                    }
                    else{
                        findViewById<CheckBox>(R.id.check_hasac).setChecked(false)
                    }
                    var gpsstatus = cabData.getInt("gps")
                    if (gpsstatus == 1){
                        findViewById<CheckBox>(R.id.check_hasgps).setChecked(true)
                    }
                    else{
                        findViewById<CheckBox>(R.id.check_hasgps).setChecked(false)
                    }
                    var luggage_carrierstatus = cabData.getInt("luggage_carrier")
                    if (luggage_carrierstatus == 1){
                        findViewById<CheckBox>(R.id.check_hasluggage_carrier).setChecked(true)
                    }
                    else{
                        findViewById<CheckBox>(R.id.check_hasluggage_carrier).setChecked(false)
                    }
                    var lcdstatus = cabData.getInt("has_lcd")
                    if (lcdstatus == 1){
                        findViewById<CheckBox>(R.id.check_haslcd).setChecked(true)
                    }
                    else{
                        findViewById<CheckBox>(R.id.check_haslcd).setChecked(false)
                    }

                    // The server value may be the text "null" rather than a real value, so both are
                    // checked before it is shown. The same check in do_editCab blocks saving without an
                    // RC photo.
                    document_three = fileName ?: cabData.getString("document_three")
                    if (document_three != null && !document_three.equals("null", true)) {
                        findViewById<TextView>(R.id.attached_rc).setText(document_three)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }
        }
        /**
         * Runs before onPostExecute; its response string is the result parsed there.
         */
        override fun doInBackground(vararg params: Void?): String? {
            val implementation = WebserviceImplementation()
            val list = ArrayList<BasicNameValuePair>(2)
            list.add(BasicNameValuePair("provider_id", "${provider_id}"))
            list.add(BasicNameValuePair("cab_id", "${cab_id}"))
            return implementation.postService(AppConstant.appUrl + "v1/providers/showcab", list)
        }
    }
}
