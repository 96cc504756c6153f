/*
 * Main screen for a signed-in vendor: it loads the vendor's open requests from the web service
 * into a list, fills a navigation drawer header from the "vendor" preferences, shows a banner ad
 * and checks the server for a newer release build. onCreate reads the preferences and starts two
 * background tasks. VendorListAsyncTask turns the JSON reply into VendorBean rows for
 * VendorListAdapter and passes this activity as the adapter's BookingCallBack, so its callbacks
 * lead here to fare and balance dialogs and then to SelectDriverActivity. The tasks share the
 * preferences (provider_id, city_id and is_verify) and the isGpsEnabled flag with the activity.
 * Logout clears the preferences and scheduled jobs, then returns to LoginActivity.
 */
package com.ralvenix.vendor.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.ralvenix.vendor.R
import com.ralvenix.vendor.adapter.VendorListAdapter
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.VendorBean
import com.ralvenix.vendor.utils.JsonHelper
import com.ralvenix.vendor.utils.ProgressDialog
import com.ralvenix.vendor.utils.Utilities
import com.ralvenix.vendor.webservice.WebserviceImplementation

import de.hdodenhof.circleimageview.CircleImageView

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

import org.apache.http.NameValuePair
import org.apache.http.message.BasicNameValuePair
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as its own drawer item listener and its own booking callback, so list rows and drawer
 * items both call back into this activity.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, VendorListAdapter.BookingCallBack {

    /**
     * Private "vendor" preferences, set first in onCreate and used with !! afterwards. Keys read:
     * name, mobile, city_id, provider_id, is_verify and document_one. The list task writes
     * is_verify, and logout clears every key.
     */
    var sharedVendor: SharedPreferences? = null
    var mAdView: AdView? = null
    /**
     * Captured once in onCreate, so a refresh from the menu reuses the creation time, while
     * onActivityResult formats a fresh Date.
     */
    var datetime: Date? = null
    /**
     * Minute precision with a 24-hour clock; its output is sent as start_datetime.
     */
    var dateFormat: SimpleDateFormat? = null
    var locationManager: LocationManager? = null
    /**
     * Stays false until the first list reply parses, so onResume checks GPS only after the list
     * has loaded at least once.
     */
    var isGpsEnabled: Boolean? = false
    /**
     * Taken from the drawer header in onCreate, so it is ready when onResume, which runs after
     * onCreate, loads the profile image into it.
     */
    var providerImg: CircleImageView? = null
    /**
     * Points at this activity and is handed to every VendorListAdapter the list task builds.
     */
    var bookingCallBack: VendorListAdapter.BookingCallBack? = null

    /**
     * Order matters here: sharedVendor must exist before the header is filled and the list is
     * requested, and locationManager is set before the list task starts, because its onPostExecute
     * dereferences it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        this.datetime = Date()
        this.dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
        this.sharedVendor = this.getSharedPreferences("vendor", Context.MODE_PRIVATE)
        // Links the drawer to the toolbar's navigation icon; syncState makes the icon match the
        // drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        //Admob Banner
        MobileAds.initialize(this, getString(R.string.admob_app_id))
        // The banner view is kept in a field so onDestroy can destroy it; the listener assigned
        // below overrides nothing.
        this.mAdView = this.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        this.mAdView!!.loadAd(adRequest)
        this.mAdView!!.adListener = object : AdListener() {}
        val nav_view = findViewById<NavigationView>(R.id.nav_view)
        val header = nav_view.getHeaderView(0)
        this.providerImg = header.findViewById(R.id.provider_profile)
        val provider_name = header.findViewById<TextView>(R.id.provider_name)
        val provider_number = header.findViewById<TextView>(R.id.contactNumber)

        // Missing name or mobile values show as empty text.
        provider_name.text = sharedVendor!!.getString("name", "")
        provider_number.text = sharedVendor!!.getString("mobile", "")
        this.bookingCallBack = this@MainActivity
        this.locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The header opens EditProviderActivity only while is_verify is 0, which is also its value
        // when the key is absent. Request code 100 lets onActivityResult reload the list when the
        // edit screen returns RESULT_OK.
        header.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (sharedVendor!!.getInt("is_verify", 0) == 0) {
                    val i = Intent(this@MainActivity, EditProviderActivity::class.java)
                    this@MainActivity.startActivityForResult(i, 100)
                    this@MainActivity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                }
            }
        })


        nav_view.setNavigationItemSelectedListener(this)
        // Both tasks use execute(), so on the platform's default serial executor the update
        // check's request runs only after the list request finishes.
        this@MainActivity.onRefreshItems()
        this@MainActivity.onUpdates()

    }

    /**
     * Releases the banner ad view together with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.mAdView != null) {
            this.mAdView!!.destroy()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The toolbar refresh action reloads the request list with the same parameters that
        // onCreate used.
        if (id == R.id.action_refresh) {
            onRefreshItems()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onUpdates() {
        UpdateOperation(this@MainActivity).execute()
    }

    /**
     * Requests status "1" from the creation time onward. A missing city_id or provider_id is sent
     * as "0".
     */
    private fun onRefreshItems() {
        VendorListAsyncTask(this@MainActivity, "1", dateFormat!!.format(datetime), sharedVendor!!.getInt("city_id", 0).toString(), findViewById<RecyclerView>(R.id.recyclerId), sharedVendor!!.getInt("provider_id", 0).toString()).execute()

    }

    /**
     * Code 100 matches the header's launch of the edit screen. Building a new Date here makes the
     * reload start from the current minute.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val date = Date()
            VendorListAsyncTask(this@MainActivity, "1", sdf.format(date), sharedVendor!!.getInt("city_id", 0).toString(), findViewById<RecyclerView>(R.id.recyclerId), sharedVendor!!.getInt("provider_id", 0).toString()).execute()
        }
    }

    /**
     * Back first closes an open drawer and leaves the activity only when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each item opens its own activity, and logout asks for confirmation first. The drawer is
     * closed after any item, and returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.bookings -> {
                val i = Intent(this, ProvidersBookingActivity::class.java)
                this.startActivity(i)
            }
            R.id.add_driver -> {
                val i = Intent(this, DriverListActivity::class.java)
                this.startActivity(i)
            }

            R.id.add_cab -> {
                val i = Intent(this, CabListActivity::class.java)
                this.startActivity(i)
            }
            R.id.accountdetails -> {
                val i = Intent(this, AccountActivity::class.java)
                this.startActivity(i)
            }
            R.id.logout -> {
                var alertDialog: AlertDialog.Builder = AlertDialog.Builder(this@MainActivity)
                alertDialog.setTitle(R.string.app_name)
                alertDialog.setMessage("Are you sure want to logout from the app ?")
                alertDialog.setPositiveButton("Ok") { dialog, which ->
                    dialog.cancel()
                    // Logout runs only after OK is pressed; a missing provider_id is posted as 0.
                    LogoutAsyncTask(this@MainActivity, sharedVendor!!.getInt("provider_id", 0)).execute()
                }
                alertDialog.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
                alertDialog.show()
            }

        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * This runs on the first start and on every return to the screen. The GPS prompt appears only
     * after a list load has set isGpsEnabled. The header image comes from imgUrl plus "vendor/"
     * plus document_one: a half-size thumbnail loads first, and the placeholder drawable fills the
     * view while loading and on failure.
     */
    override fun onResume() {
        super.onResume()
        if (isGpsEnabled!!) {
            val status = this.locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (!status) {
                Utilities.displayPromptForEnablingGPS(this)
            }
        }

        Glide.with(this).load(AppConstant.imgUrl + "vendor/" + sharedVendor!!.getString("document_one", null)).thumbnail(0.5f).apply(RequestOptions().placeholder(R.drawable.if_profle_1055000).error(R.drawable.if_profle_1055000)).into(this.providerImg!!)

    }

    /**
     * The warning appears only when the flag is 1 and the balance has not risen above the minimum.
     * Example: flag 1, minimum 500, amount 500 shows the warning, and its OK still continues to
     * driver selection; amount 600, or flag 0 with any amount, goes straight to driver selection.
     */
    override fun alertBeforeAccepting(vendorBean: VendorBean, allow_min_balance_duty: Int, minamount: Double, amount: Double) {
        if (allow_min_balance_duty == 1 && amount <= minamount) {
            alertAmount(vendorBean)
        } else {
            startNewActivity(vendorBean)
        }
    }

    /**
     * Builds a fare dialog from item_faredetails. A "round trip" request type, compared without
     * case, shows the per-day minimum km and TA/DA rows and hides extra_label. Any other type
     * hides the minimum km and TA/DA rows.
     */
    @SuppressLint("SetTextI18n")
    override fun faredetails(vendorBean: VendorBean) {
        val alertDialog = AlertDialog.Builder(this@MainActivity)
        alertDialog.setTitle(getString(R.string.fair_details))
        val inflater = this@MainActivity.layoutInflater
        val alertLayout = inflater.inflate(R.layout.item_faredetails, null)
        val fare = alertLayout.findViewById<TextView>(R.id.extra_rpk)
        val fareType = alertLayout.findViewById<TextView>(R.id.special_instructions)
        val minKm = alertLayout.findViewById<TextView>(R.id.min_km)
        val limitKm = alertLayout.findViewById<TextView>(R.id.limitkm_round)
        val tadata = alertLayout.findViewById<TextView>(R.id.tada)
        val priceType= alertLayout.findViewById<TextView>(R.id.extra_label)
        val minKmHead= alertLayout.findViewById<RelativeLayout>(R.id.min_km_head)
        val tadaHead=alertLayout.findViewById<RelativeLayout>(R.id.tada_head)
        if (vendorBean.request_type.equals("round trip", ignoreCase = true)) {
            // Example: approx_km 300 shows as "300 km".
            limitKm.text = vendorBean.approx_km.toString() + " km"
            minKm.text = vendorBean.provider_min_km.toString() + " km per day"
            fare.text = getString(R.string.rs) + " " + vendorBean.p_rpk + " per km"
            fareType.text = vendorBean.fareType
            tadata.text = vendorBean.provider_ta_da.toString() + " per day"
            priceType.visibility = View.GONE
        } else {
            limitKm.text = vendorBean.approx_km.toString() + " km"
            fare.text = getString(R.string.rs) + " " + vendorBean.p_rpk + " per km"
            fareType.text = vendorBean.fareType
            minKmHead.visibility= View.GONE
            tadaHead.visibility=View.GONE

        }



        // this is set the view from XML inside AlertDialog
        alertDialog.setView(alertLayout)
        // Back and outside taps cannot close the dialog, so only "Got it!" dismisses it.
        alertDialog.setCancelable(false)
        // disallow cancel of AlertDialog on click of back button and outside touch
        /**
         * Got It button click listener
         */
        val gotItListener = DialogInterface.OnClickListener { _, _ -> }
        alertDialog.setPositiveButton("Got it!", gotItListener)


        val dialog = alertDialog.create()
        dialog.show()

    }

    /**
     * Callback form of the balance warning: it shows title_3 and leads nowhere after OK.
     */
    override fun alertAmount() {
        val alertDialog = AlertDialog.Builder(this@MainActivity)
        alertDialog.setTitle(getString(R.string.app_warning))

        alertDialog.setMessage(R.string.title_3)
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton("ok") { _, _ -> }

        val dialog = alertDialog.create()
        dialog.show()
    }

    /**
     * Balance warning shown before accepting: it shows title_2, and its OK continues to driver
     * selection, so the warning never blocks acceptance.
     */
    private fun alertAmount(vendorBean: VendorBean) {
        val alertDialog = AlertDialog.Builder(this@MainActivity)
        alertDialog.setTitle(getString(R.string.app_warning))

        alertDialog.setMessage(R.string.title_2)
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton("ok") { dialog, which ->
            startNewActivity(vendorBean)
            dialog.dismiss()
        }


        val dialog = alertDialog.create()
        dialog.show()
    }

    /**
     * Copies the request's fields into extras for SelectDriverActivity. The ta_da and min_km keys
     * carry the provider_ta_da and provider_min_km values.
     */
    private fun startNewActivity(vendorBean: VendorBean) {
        val intent = Intent(applicationContext, SelectDriverActivity::class.java)
        intent.putExtra("request_id", vendorBean.request_id)
        intent.putExtra("provider_rate", vendorBean.provider_rate)
        intent.putExtra("cab_type", vendorBean.cab_type)
        intent.putExtra("request_type", vendorBean.request_type)
        intent.putExtra("source_city", vendorBean.source_city)
        intent.putExtra("destination_city", vendorBean.destination_city)
        intent.putExtra("pickup_time", vendorBean.pickup_time)
        intent.putExtra("start_date", vendorBean.start_date)
        intent.putExtra("end_date", vendorBean.end_date)
        intent.putExtra("special_instructions", vendorBean.special_instructions)
        intent.putExtra("ta_da", vendorBean.provider_ta_da)
        intent.putExtra("min_km", vendorBean.provider_min_km)
        intent.putExtra("pickup_address", vendorBean.pickup_address)
        intent.putExtra("upper_category_order", vendorBean.upperCategoryOrder)
        intent.putExtra("fare_type", vendorBean.fareType)
        intent.putExtra("p_rpk", vendorBean.p_rpk)
        intent.putExtra("approx_km", vendorBean.approx_km)
        this@MainActivity.startActivity(intent)
    }


    /**
     * An inner class, so it can read locationManager, sharedVendor and bookingCallBack and write
     * isGpsEnabled. The reply is parsed on the main thread in onPostExecute.
     */
    private inner class VendorListAsyncTask(var context: Context, var status: String, var start_date: String, var city_id: String, var recyclerView: RecyclerView, var providerId: String) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog is shown before the request starts and dismissed once a result arrives,
            // whatever that result is.
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun doInBackground(vararg params: Void): String? {
            // Only start_date is URL-encoded, since its space and colon are not valid in a query;
            // URLEncoder turns the space into "+" and the colon into "%3A". The other values are
            // plain numbers or status codes.
            return WebserviceImplementation().getService(AppConstant.appUrl + "v1/providers/requests?status=" + status + "&start_datetime=" + URLEncoder.encode(start_date, "utf-8") + "&city_id=" + city_id + "&provider_id=" + providerId)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }

            // A null reply leaves the current list and is_verify unchanged and shows no message.
            if (result != null) {
                try {
                    val obj = JSONObject(result)
                    var totalProviderBalanceAmmountApp: Double = 0.0
                    var allow_min_balance_duty: Int = 0
                    var minAmount: Double = 0.0
                    val adapter: VendorListAdapter

                    val data = ArrayList<VendorBean>()
                    // A missing "data" array, or any item missing one of these fields or holding
                    // the wrong type, throws JSONException. The catch below then drops the whole
                    // reply and shows "Connection Error".
                    val jsonArray = obj.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val bookings = VendorBean(
                                item.getLong("request_id"),
                                item.getLong("request_status_id"),
                                item.getString("start_date"),
                                item.getString("end_date"),
                                item.getString("pickup_time"),
                                item.getString("request_type"),
                                item.getInt("approx_km"),
                                item.getString("pickup_address"),
                                item.getInt("provider_rate"),
                                item.getInt("walker_rate"),
                                item.getString("source_city"),
                                item.getString("cab_type"),
                                item.getString("destination_city"),
                                item.getInt("upper_category_order"),
                                item.getString("fare_type"),
                                item.getString("p_rpk"),
                                item.getInt("provider_ta_da"),
                                item.getInt("provider_min_km"),
                                item.getString("special_instructions"))

                        data.add(bookings)

                    }
                    // "balance" is optional; without it the adapter receives 0.0, 0.0 and 0.
                    if (obj.has("balance")) {
                        val balance = obj.getJSONObject("balance")
                        totalProviderBalanceAmmountApp = balance.getDouble("totalProviderBalanceAmmountApp")
                        minAmount = balance.getDouble("ProviderMinBalanceAmount")
                        allow_min_balance_duty = balance.getInt("allow_min_balance_duty")
                    }
                    // Each load installs a new adapter and layout manager, replacing the previous
                    // list completely.
                    adapter = VendorListAdapter(context, data, totalProviderBalanceAmmountApp, minAmount, allow_min_balance_duty, bookingCallBack)
                    val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                    recyclerView.layoutManager = layoutManager
                    recyclerView.adapter = adapter

                    // Prompts for GPS after each successful load, then sets the flag that turns on
                    // the onResume check.
                    val gpsEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    if (!gpsEnabled) {
                        Utilities.displayPromptForEnablingGPS(context)
                    }
                    isGpsEnabled = true

                    // When the reply contains "message", is_verify becomes 0, which makes the
                    // drawer header open the edit screen, and the text is shown in a dialog that
                    // cannot be cancelled. Without it, is_verify becomes 1. apply() writes the
                    // change in the background.
                    if (obj.has("message")) {

                        val editor = sharedVendor!!.edit()
                        editor.putInt("is_verify", 0)
                        editor.apply()
                        val message = obj.getString("message")
                        val alertDialog = AlertDialog.Builder(this@MainActivity)
                        alertDialog.setTitle(getString(R.string.app_important))

                        alertDialog.setMessage(message)
                        alertDialog.setCancelable(false)
                        /**
                         * Got It button click listener
                         */
                        alertDialog.setPositiveButton("Got It!") { _, _ -> }


                        val dialog = alertDialog.create()
                        dialog.show()
                    } else {

                        val editor = sharedVendor!!.edit()
                        editor.putInt("is_verify", 1)
                        editor.apply()


                    }
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }


            }

        }
    }

    /**
     * Fetches the release list from updateappUrl. When isNewVersionAvailable returns a link, it
     * shows a non-cancellable prompt and downloads the package through DownloadManager.
     */
    inner class UpdateOperation(var context: Context) : AsyncTask<Void, Void, String?>() {
        var downloadUri: String? = null
        var _downloadManager: DownloadManager? = null
        var _downloadReference: Long = 0
        var progressDialog: ProgressDialog? = null
        var _downloadDialog: ProgressDialog? = null
        var _msg: String? = null
        /**
         * ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, so the id check
         * limits the receiver to this task's download. The receiver unregisters itself after its
         * first match.
         */
        private val downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only react to the download started by this task
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == _downloadReference) {
                    _downloadDialog?.dismiss()
                    // Unregisters from the same context that registered it in downloadApk.
                    this@UpdateOperation.context.unregisterReceiver(this)
                }
            }
        }
        /**
         * Holds the version code of the last release entry parsed by isNewVersionAvailable.
         */
        var newVersionCode: Int? = 0

        override fun doInBackground(vararg params: Void): String? {
            return WebserviceImplementation().getService(AppConstant.updateappUrl)
        }

        /**
         * An empty result from isNewVersionAvailable means no prompt is shown.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
            downloadUri = isNewVersionAvailable(context, s)
            if (!downloadUri.isNullOrEmpty()) {
                val alertDialog = AlertDialog.Builder(context).create()
                alertDialog.setTitle("Update Application")
                alertDialog.setMessage("Please update your app ?")
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                // The only button is a neutral "Ok" and the dialog cannot be cancelled, so the
                // prompt closes only by starting the download.
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok") { _, _ ->
                    alertDialog.dismiss()
                    this.downloadApk(downloadUri, context)

                }
                alertDialog.show()
            }
        }

        /**
         * The receiver is registered before enqueue. onReceive also runs on the main thread, so it
         * cannot run before this method returns, and by then _downloadReference holds the id
         * returned by enqueue.
         */
        fun downloadApk(downloadUri: String?, context: Context) {
            this._downloadDialog = ProgressDialog(context)
            this._downloadDialog!!.setMessage("Downloading the application..")
            this._downloadDialog!!.setCanceledOnTouchOutside(false)
            this._downloadDialog!!.show()
            val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            context.registerReceiver(downloadReceiver, intentFilter)
            _downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val uri = Uri.parse(downloadUri)
            val request = DownloadManager.Request(uri)
            request.setAllowedOverRoaming(false)
            request.setTitle("RalvenixVendor App Download")
            // Saves the file as RalvenixVendor.apk in the app's own external Downloads directory;
            // the download will not run over roaming.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "RalvenixVendor.apk")
            _downloadReference = this._downloadManager!!.enqueue(request)

        }

        /**
         * Walks every entry whose build_type is "release", in order. An equal version code clears
         * the link and a higher one sets it, so the last decisive entry wins. With installed
         * version 12: entries 13(A) then 11 return A; entries 13(A) then 12 return "". A null
         * reply, a non-numeric version_code or a missing download_uri throws, and the method
         * returns "".
         */
        private fun isNewVersionAvailable(ctx: Context, result: String?): String {
            var updatedUri = ""
            val versionCode = Utilities.getVersionCode(ctx)
            try {
                this._msg = result
                val list = JsonHelper.fromJsonMap(_msg!!)
                for (i in list.indices) {
                    val item = list[i]
                    if (item.get("build_type").equals("release", ignoreCase = true)) {
                        newVersionCode = item.get("version_code")!!.toInt()
                        if (newVersionCode != null && versionCode == newVersionCode!!) {
                            updatedUri = ""
                        } else {
                            if (newVersionCode!! > versionCode) {
                                updatedUri = item.get("download_uri")!!
                            }
                        }
                    }
                }


            } catch (e: Exception) {
                updatedUri = ""
            }

            return updatedUri
        }
    }

    /**
     * Posts provider_id to the logout endpoint. On status true it cancels this app's scheduled
     * jobs, clears the preferences, opens LoginActivity and finishes this activity so Back cannot
     * return to it.
     */
    private inner class LogoutAsyncTask(var context: Context, var providerId: Int) : AsyncTask<Void, Void, String>() {
        var progressDialog: ProgressDialog? = null
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(context)
            progressDialog!!.show()
            progressDialog!!.setMessage("Please wait...")
        }

        override fun doInBackground(vararg params: Void): String? {
            val nameValuePairs = ArrayList<NameValuePair>(1)
            nameValuePairs.add(BasicNameValuePair("provider_id", providerId.toString()))
            return WebserviceImplementation().postService(AppConstant.appUrl + "v1/providers/logout", nameValuePairs)
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // onPreExecute always creates the dialog, and it runs before onPostExecute, so the
            // dialog exists here.
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            if (result != null) {
                try {
                    val statusObj = JSONObject(result)
                    if (statusObj.getBoolean("status")) {
                        Toast.makeText(context, statusObj.getString("message"), Toast.LENGTH_LONG).show()
                        val jobScheduler = this@MainActivity.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                        jobScheduler.cancelAll()
                        // commit() writes synchronously, so the preferences are empty before
                        // LoginActivity starts.
                        sharedVendor!!.edit().clear().commit()
                        val i = Intent(this@MainActivity, LoginActivity::class.java)
                        this@MainActivity.startActivity(i)
                        this@MainActivity.finish()
                    } else {
                        // On status false the server's message is shown and the vendor stays
                        // signed in.
                        Toast.makeText(context, statusObj.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: JSONException) {
                    Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(context, "Connection Error", Toast.LENGTH_LONG).show()
            }

        }


    }
}
