/*
 * Lists the provider's cabs and sends the user to screens for adding or editing them. onCreate
 * reads provider_id from the "vendor" preferences, wires the add button to AddCabActivity and
 * calls onRefreshItems, which starts a CabListAsyncTask. That task fetches the vehicles endpoint,
 * parses "data" into Detail items, and binds a CabListAdapter that uses this activity as its click
 * listener. Tapping a cab opens EditCabActivity with cab_id and cab_model_id. Both child screens
 * use request code 1, and returning with RESULT_OK reloads the list, as does the refresh menu
 * item.
 */
package com.ralvenix.vendor.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.ralvenix.vendor.R
import com.ralvenix.vendor.adapter.CabListAdapter
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.Detail
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.webservice.WebserviceImplementation

import kotlinx.android.synthetic.main.activity_cab_list.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CabListActivity : AppCompatActivity(),CabListAdapter.CustomClickListener{
    /**
     * This holds the most recently started task. Each reload builds a new instance, because an
     * AsyncTask can be executed only once.
     */
    var cabListTask: CabListAsyncTask?=null
    /**
     * It is set to this in onCreate before the first task starts, so the adapter always receives a
     * listener.
     */
    var customClickListener: CabListAdapter.CustomClickListener?=null
    var sharedVendor: SharedPreferences?=null
    /**
     * It starts at 0 and is replaced in onCreate by the stored id. If no id is stored, the stored
     * default is also 0.
     */
    var providerId: Int?=0

    override fun onClick(cab_id: Int, cab_model_id: Int) {
        val intent = Intent(this,EditCabActivity::class.java)
        intent.putExtra("cab_id",cab_id)
        intent.putExtra("cab_model_id",cab_model_id)
        // Request code 1 is shared with the add screen, so onActivityResult handles both the same
        // way.
        startActivityForResult(intent,1)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cab_list)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        customClickListener = this
        sharedVendor = this.getSharedPreferences("vendor", Context.MODE_PRIVATE)
        providerId = sharedVendor!!.getInt("provider_id",0)
        action_add.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                 startActivityForResult(Intent(this@CabListActivity, AddCabActivity::class.java),1)
            }
        })
        onRefreshItems()
    }

    private fun onRefreshItems() {
        cabListTask = CabListAsyncTask(this, providerId.toString())
        cabListTask!!.execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as the user backing out with RESULT_CANCELED, leaves the current
        // list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK){
            try {
                cabListTask = CabListAsyncTask(this, providerId.toString())
                cabListTask!!.execute()
            }
            catch (ex:Exception){
                ex.printStackTrace()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
            val id = item.itemId
            if(id == R.id.action_refresh) {
                onRefreshItems()
                return true
            }
            else if (id == android.R.id.home){
                onBackPressed()
                return true
            }
            return super.onOptionsItemSelected(item)
    }

    inner class CabListAsyncTask (var context: Context,var provider_id: String): AsyncTask<Void, Void, String>() {

        var progressDialog: ProgressDialog? = null
        override fun doInBackground(vararg p0: Void?): String? {
            // The id arrives already converted to text. For example, providerId 12 gives
            // "vechilesbyprovider?provider_id=12".
            val url = AppConstant.appUrl+"v1/providers/vechilesbyprovider?provider_id="+provider_id
            return WebserviceImplementation().getService(url)
        }
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            // Touching outside the dialog does not close it, so it stays up until onPostExecute
            // dismisses it.
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.setMessage("Please wait...")

        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }

            // A null result changes nothing on screen. Malformed JSON, or a missing key read with
            // get, shows the "Connection Error" toast instead.
            if(result != null) {
                try {
                    val root = JSONObject(result)
                    var models = ArrayList<Detail>()
                    val cabArray : JSONArray = root.getJSONArray("data")
                    for (index in 0..(cabArray.length() - 1)) {
                        val cab = cabArray.getJSONObject(index)
                        val cab_id = cab.getInt("cab_id")
                        val model_name = cab.getString("model_name")
                        val reg_number = cab.getString("reg_number")
                        val cab_model_id = cab.getInt("cab_model_id")
                        val is_verify = cab.getInt("is_verify")
                        models.add(Detail(cab_id,cab_model_id,model_name, reg_number,is_verify))
                    }
                    // Each load builds a new adapter and replaces the old one, so items from a
                    // previous load never remain.
                    val cabListAdapter = CabListAdapter(context,models,customClickListener)
                    recyclerId.layoutManager =  LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    recyclerId.adapter = cabListAdapter
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
