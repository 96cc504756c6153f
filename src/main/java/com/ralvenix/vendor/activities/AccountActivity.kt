/*
 * Shows a provider's account entries and available balance. onCreate reads provider_id from the
 * "vendor" shared preferences, with 0 when it is absent, and starts an AsyncTask that fetches the
 * accounts endpoint off the main thread. onPostExecute closes the progress dialog and parses the
 * JSON "data" array into AccountBean rows, each with an optional RequestBean. It binds those rows
 * to the RecyclerView through AccountDataListAdapter and then fills the balance TextView. The
 * action bar's home button goes back through onBackPressed.
 */
package com.ralvenix.vendor.activities

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import com.ralvenix.vendor.R
import com.ralvenix.vendor.adapter.AccountDataListAdapter
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.AccountBean
import com.ralvenix.vendor.models.RequestBean
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.webservice.WebserviceImplementation

import kotlinx.android.synthetic.main.activity_account.*

import org.json.JSONException
import org.json.JSONObject

class AccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val  sharedVendor = getSharedPreferences("vendor", Context.MODE_PRIVATE)
        val providerid = sharedVendor.getInt("provider_id",0)
        // The list and balance views are passed into the task. onCreate starts a new task every
        // time the activity is created, so a recreated activity fetches the data again.
        AccountListAsyncTask(this,providerid, recyclerId,balanceId).execute()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The task is single use. Its onPreExecute and onPostExecute run on the main thread, and
     * doInBackground runs on a worker thread.
     */
    private inner class AccountListAsyncTask(var context: Context, var provider_id: Int, var recyclerView: RecyclerView,var balanceId:TextView) : AsyncTask<Void, Void, String>() {

        var progressDialog: ProgressDialog? = null
        override fun doInBackground(vararg p0: Void?): String? {
            // The id is appended as a plain number. If no id was stored, the request ends in
            // "provider_id=0".
            val url = AppConstant.appUrl+"v1/providers/accounts?provider_id="+provider_id
            return WebserviceImplementation().getService(url)
        }
        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog is created here, on the main thread, before doInBackground starts. That
            // is why onPostExecute can normally find it non-null.
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")

        }

        @SuppressLint("SetTextI18n")
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }

            // A null result leaves the list and balance unchanged. Every key read with a get call
            // is required, and a missing one, like a body that is not JSON, shows "Connection Error".
            if(result != null) {
                try {
                    val root = JSONObject(result)
                    var accountBean = ArrayList<AccountBean>()
                    val dataArray = root.getJSONArray("data")
                    // When the array is empty, the range is 0..-1 and has no values. The adapter
                    // then gets an empty list.
                    for (i in 0..(dataArray.length() - 1)) {
                        val details = dataArray.getJSONObject(i)
                        val id = details.getInt("id")
                        val provider_id = details.getInt("provider_id")
                        val amount = details.getDouble("amount")
                        val type = details.getString("type")
                        val reference_no = details.getString("reference_no")
                        val transaction_id = details.getString("transaction_id")
                        val transaction_type = details.getInt("transaction_type")
                        val description= details.getString("description")
                        val created_by = details.getString("created_by")
                        val created_type = details.getString("created_type")
                        val updated_at = details.getString("updated_at")
                        // isNull is true both for a missing "request" key and for a JSON null. In
                        // either case the row is built with a null RequestBean.
                        var requestBean: RequestBean?=null
                        if (!details.isNull("request")){
                            val request = details.getJSONObject("request")
                            val request_id =request.getString("request_id")
                            val pickup_address =request.getString("pickup_address")
                            val  driver= request.getString("driver")
                            val cab= request.getString("cab")
                            val  total_amount= request.getString("total_amount")
                            val advance_amount = request.getString("advance_amount")
                            val balance_amount= request.getString("balance_amount")
                            val provider_rate = request.getString("provider_rate")
                            val ralvenix_amount = request.getString("ralvenix_amount")
                            // The second RequestBean argument is always an empty string, because
                            // the response has no field for it.
                            requestBean = RequestBean(request_id,"",pickup_address,driver,cab,total_amount,advance_amount,balance_amount,provider_rate,ralvenix_amount)
                        }
                        // Every row is created with false in the twelfth position.
                        accountBean.add(AccountBean(id,provider_id,amount,type,reference_no,transaction_id,transaction_type,description,created_by,created_type,updated_at,false,requestBean))
                    }
                    val accountDataListAdapter = AccountDataListAdapter(context, accountBean)
                    recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    recyclerView.adapter = accountDataListAdapter
                    // The balance is read after the adapter is already set. If "balance" is
                    // missing, the list still appears, the balance text stays unchanged, and the
                    // error toast is shown.
                    val balanceObject = root .getJSONObject("balance")
                    val totalProviderBalanceAmmountApp = balanceObject.getDouble("totalProviderBalanceAmmountApp")
                    // The Double is concatenated with its default formatting. For example, a value
                    // of 1500 shows as "Avail. Amount " plus the rs string, a space, and "1500.0".
                    balanceId.text = "Avail. Amount "+context.getString(R.string.rs)+" "+totalProviderBalanceAmmountApp
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

}
