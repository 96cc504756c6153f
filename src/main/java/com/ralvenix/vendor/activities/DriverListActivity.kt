/*
 * Shows the logged-in provider's drivers in a recycler list loaded from the server. onCreate reads
 * provider_id from the "vendor" preferences and starts the first load. Later loads come from the
 * refresh menu item or from a RESULT_OK return from the add or edit screen. Each load runs a new
 * DriverListAsyncTask: a dialog shows, the driver list is fetched off the main thread, its "data"
 * array is parsed into DriverBean rows, and a new DriverListAdapter is installed with this
 * activity as listener, so row taps come back to onClick.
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
import android.widget.Toast

import com.ralvenix.vendor.R
import com.ralvenix.vendor.adapter.DriverListAdapter
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.DriverBean
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.webservice.WebserviceImplementation

import kotlinx.android.synthetic.main.activity_cab_list.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Lists the provider's drivers; a row's edit opens EditDriverActivity and the add button
 * AddDriverActivity, and either reloads the list when it returns RESULT_OK.
 */
class DriverListActivity : AppCompatActivity(), DriverListAdapter.CustomClickListener {
    /**
     * The "vendor" preferences, null until onCreate sets them.
     */
    var sharedVendor: SharedPreferences? = null
    /**
     * Read once in onCreate; every load sends this value, so a different login needs a new
     * instance of this screen.
     */
    var providerId: Int? = 0

    /**
     * Called by the adapter with the tapped row's id; request code 1 is the same one the add
     * button uses, so onActivityResult treats both returns alike.
     */
    override fun onClick(driverId: Int) {
        val intent = Intent(this, EditDriverActivity::class.java)
        intent.putExtra("driver_id", driverId)
        startActivityForResult(intent, 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cab_list)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        sharedVendor = getSharedPreferences("vendor", Context.MODE_PRIVATE)
        // With no stored login this is 0, and loads still go out with provider_id=0.
        providerId = sharedVendor!!.getInt("provider_id", 0)
        action_add.setOnClickListener {
            startActivityForResult(Intent(this, AddDriverActivity::class.java), 1)
        }
        // The list stays empty until the task's onPostExecute installs an adapter.
        onRefreshItems()
    }

    private fun onRefreshItems() {
        // A new task is made on each call because an AsyncTask instance can execute only once.
        DriverListAsyncTask(this, providerId.toString()).execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A canceled or other return leaves the current list unchanged.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            onRefreshItems()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_refresh) {
            onRefreshItems()
            return true
        } else if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Declared inner so onPostExecute can reach recyclerId and pass this@DriverListActivity as the
     * click listener.
     */
    inner class DriverListAsyncTask(var context: Context, var provider_id: String) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.setMessage("Please wait...")
        }

        override fun doInBackground(vararg p0: Void?): String? {
            // Runs off the main thread; for provider 1 the URL is appUrl +
            // "v1/providers/driversbyprovider?provider_id=1".
            return WebserviceImplementation().getService(AppConstant.appUrl + "v1/providers/driversbyprovider?provider_id=" + provider_id)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The dialog is dismissed before the result is checked, so it closes on every outcome.
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            // A null result ends the load silently and keeps whatever list was shown before.
            if (result != null) {
                try {
                    val drivers = ArrayList<DriverBean>()
                    val dataArray = JSONObject(result).getJSONArray("data")
                    for (i in 0 until dataArray.length()) {
                        val item = dataArray.getJSONObject(i)
                        // Each item must have all five fields; one missing field or wrong type
                        // throws, and the whole load ends with the toast.
                        drivers.add(DriverBean(item.getInt("driver_id"), item.getString("name"), item.getString("mobile"),
                                item.getString("document_one"), item.getInt("is_verify")))
                    }
                    // Both the layout manager and the adapter are replaced on every load; an empty
                    // "data" array gives an empty list.
                    recyclerId.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    recyclerId.adapter = DriverListAdapter(context, drivers, this@DriverListActivity)
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
