/*
 * Drives the vendor app's booking flow end to end under Robolectric against the fake backend from
 * AppTest, checking both what the screens show and what the backend records. Most tests call
 * login() to get the main activity, then act through list rows, dialogs and the activities those
 * start. They poll with waitUntil because server replies arrive asynchronously. The request,
 * driver, cab and balance figures asserted here come from the backend's seeded data. A few tests
 * call an adapter, a callback, a job service or the messaging service directly to reach cases the
 * screens make hard to set up.
 */
package com.ralvenix.vendor

import android.app.DownloadManager
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.ralvenix.vendor.activities.AddDriverActivity
import com.ralvenix.vendor.activities.MainActivity
import com.ralvenix.vendor.activities.ProvidersBookingActivity
import com.ralvenix.vendor.activities.SelectDriverActivity
import com.ralvenix.vendor.adapter.VendorListAdapter
import com.ralvenix.vendor.app.Config
import com.ralvenix.vendor.fcm.MyFirebaseMessagingService
import com.ralvenix.vendor.models.VendorBean
import com.ralvenix.vendor.services.LocationService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BookingJobsTest : AppTest() {

    @Test
    fun newRequestsListFareDetailsAndRefresh() {
        // The seeded provider's list holds two requests: row 0 is one-way and row 1 is a round
        // trip. Both fare-detail dialogs are checked below.
        val main = login()
        assertEquals(2, rows(main, R.id.recyclerId))
        assertEquals("oneway from Pune to Mumbai", rowText(main, 0, R.id.item_info))
        assertEquals("Rs. 2200", rowText(main, 0, R.id.totalamount))

        row(main, 0).findViewById<View>(R.id.fare_details).performClick()
        val oneWay = dialog()
        assertEquals("150 km", oneWay.findViewById<TextView>(R.id.limitkm_round)!!.text.toString())
        // A one-way fare dialog shows a flat KM limit and hides the per-day minimum heading. The
        // round-trip dialog instead shows per-day minimum KM, TADA and the extra rate per km.
        assertEquals(View.GONE, oneWay.findViewById<View>(R.id.min_km_head)!!.visibility)
        press(oneWay, DialogInterface.BUTTON_POSITIVE)

        row(main, 1).findViewById<View>(R.id.fare_details).performClick()
        val round = dialog()
        assertEquals("250 km per day", round.findViewById<TextView>(R.id.min_km)!!.text.toString())
        assertEquals("300 per day", round.findViewById<TextView>(R.id.tada)!!.text.toString())
        assertEquals("Rs. 15 per km", round.findViewById<TextView>(R.id.extra_rpk)!!.text.toString())
        press(round, DialogInterface.BUTTON_POSITIVE)

        // Removing the first request on the backend and then refreshing shows that the list
        // reloads from the server. After the reload only one row is left, and the round trip has
        // moved up to row 0.
        backend.requests.removeAt(0)
        shadowOf(main).clickMenuItem(R.id.action_refresh)
        waitUntil { rows(main, R.id.recyclerId) == 1 }
        assertEquals("round trip from Pune to Goa", rowText(main, 0, R.id.item_info))
    }

    @Test
    fun unverifiedProviderGetsTheMessageAndTheBalanceWarning() {
        // The fresh provider is unverified. The login still lists every backend request of city 1,
        // shows the verification message among the opening dialogs and stores is_verify as 0.
        val provider = newProvider()
        val main = login(provider.getString("mobile"), "pass1")
        assertEquals(backend.requests.count { it.getInt("city_id") == 1 }, rows(main, R.id.recyclerId))
        assertTrue(dialogs().any { dialogMessage(it).startsWith("Your account is under verification") })
        assertEquals(0, app.getSharedPreferences("vendor", 0).getInt("is_verify", 1))
        // Every opening dialog is dismissed first, so that dialog() next returns the warning
        // raised by the accept button.
        dialogs().forEach { it.dismiss() }

        // As balanceRuleBranches shows, the title_2 warning is the alertBeforeAccepting outcome
        // when the allowance flag is 1. Confirming it opens SelectDriverActivity.
        row(main, 0).findViewById<View>(R.id.acceptbooking).performClick()
        val warning = dialog()
        assertEquals(app.getString(R.string.title_2), dialogMessage(warning))
        press(warning, DialogInterface.BUTTON_POSITIVE)
        val select = next(main, SelectDriverActivity::class.java)
        waitUntil { !progressShowing() }
        // A provider with no drivers sees "Add A Driver" in the error slot, and tapping it starts
        // AddDriverActivity.
        assertEquals("Add A Driver", text(select, R.id.groupErrorId))
        click(select, R.id.groupErrorId)
        assertEquals(AddDriverActivity::class.java.name, shadowOf(select).nextStartedActivity.component!!.className)

        // A copy of the seeded first driver is added under this provider with driver_id 9.
        // Returning RESULT_OK as if AddDriverActivity had finished makes the screen reload. With a
        // driver now present, the error slot asks for a cab instead.
        backend.drivers.add(JSONObject(backend.drivers[0].toString()).put("driver_id", 9).put("provider_id", provider.getInt("provider_id")))
        shadowOf(select).receiveResult(Intent(select, AddDriverActivity::class.java), android.app.Activity.RESULT_OK, Intent())
        waitUntil { text(select, R.id.groupErrorId) == "Add A Cab" }
    }

    @Test
    fun gpsPromptOpensLocationSettings() {
        // Only the GPS provider is disabled before login, which is enough for the main screen to
        // raise its enable-location prompt. The prompt's positive button opens the system
        // location-source settings.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val main = login()
        val prompt = dialogs().single { dialogMessage(it).startsWith("Enable either GPS") }
        press(prompt, DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun balanceRuleBranches() {
        // Each click records which callback it reached, so a single list shows the outcome of
        // every case in order.
        val calls = ArrayList<String>()
        val callback = object : VendorListAdapter.BookingCallBack {
            override fun alertAmount() { calls.add("refused") }
            override fun alertBeforeAccepting(vendorBean: VendorBean, allow_min_balance_duty: Int, minamount: Double, amount: Double) { calls.add("accept") }
            override fun faredetails(vendorBean: VendorBean) {}
        }
        val bean = VendorBean(1, 1, "2027-01-01", "2027-01-01", "08:00", "oneway", 10, "a", 100, 120, "Pune", "Sedan", "Mumbai", 2, "", "10", 0, 0, "null")
        // Each pair is (allowance flag, available amount), and the minimum is 500. A balance of
        // 600 is accepted. A balance of 400 is refused when the flag is 0 but still accepted when
        // the flag is 1.
        for ((allow, amount) in listOf(0 to 600.0, 0 to 400.0, 1 to 400.0)) {
            val adapter = VendorListAdapter(app, listOf(bean), amount, 500.0, allow, callback)
            // A holder bound by hand, outside any RecyclerView, already has the accept button's
            // listener wired.
            val holder = adapter.createViewHolder(android.widget.FrameLayout(app), 0)
            adapter.bindViewHolder(holder, 0)
            holder.acceptbooking.performClick()
        }
        assertEquals(listOf("accept", "refused", "accept"), calls)

        // The same callbacks are called on MainActivity. alertAmount shows title_3, and
        // alertBeforeAccepting with flag 1 shows the title_2 warning. With flag 0 it skips the
        // warning and goes straight to SelectDriverActivity.
        val main = login()
        main.alertAmount()
        assertEquals(app.getString(R.string.title_3), dialogMessage(dialog()))
        main.alertBeforeAccepting(bean, 1, 500.0, 500.0)
        assertEquals(app.getString(R.string.title_2), dialogMessage(dialog()))
        main.alertBeforeAccepting(bean, 0, 500.0, 400.0)
        assertEquals(SelectDriverActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun acceptThenStartEndDutyFromMyBookings() {
        val main = login()
        row(main, 0).findViewById<View>(R.id.acceptbooking).performClick()
        val select = next(main, SelectDriverActivity::class.java)
        // The driver spinner fills after a server call, so the test waits for two entries before
        // reading the car spinner.
        waitUntil { (select.findViewById<Spinner>(R.id.selectDriver).adapter?.count ?: 0) == 2 }
        assertEquals(2, select.findViewById<Spinner>(R.id.selectCar).adapter.count)
        // A spinner that is not laid out reports its selection with no view.
        select.findViewById<Spinner>(R.id.selectCar).let { it.onItemSelectedListener!!.onItemSelected(it, null, 1, 1) }
        // Picking index 1 in both spinners fills the one-way summary with the driver's name and
        // the 150 km limit from the request.
        choose(select, R.id.selectCar, 1)
        choose(select, R.id.selectDriver, 1)
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.onewayItem).visibility)
        assertEquals("Driver Name : Ramesh Patil", text(select, R.id.drivername))
        assertEquals("KM Limit : 150 km", text(select, R.id.kmlimit))
        // Confirming the accept dialog sends the assignment and returns to MainActivity. Request
        // 0's status becomes 2, which the bookings list shows as "Assigned".
        click(select, R.id.acceptrequest)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitForNext(select, MainActivity::class.java)
        assertEquals(2, backend.requests[0].getInt("request_status_id"))

        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.bookings, 0)
        val bookings = next(main, ProvidersBookingActivity::class.java)
        waitUntil { rows(bookings, R.id.recyclerId) == 1 }
        assertEquals("Status : Assigned", rowText(bookings, 0, R.id.status))
        assertEquals("Cab : Sedan (MH12AB1234)", rowText(bookings, 0, R.id.cab_info))

        // Submitting the meter dialog with an empty field only shows a toast; no request goes out
        // and the status stays at 2.
        row(bookings, 0).findViewById<View>(R.id.dutystatus).performClick()
        val blank = dialog()
        press(blank, DialogInterface.BUTTON_POSITIVE)
        assertEquals("Please enter your meter duty", toast())
        assertEquals(2, backend.requests[0].getInt("request_status_id"))

        // The same button runs twice. Reading 12000 starts the duty and relabels the button "End
        // duty", and 12160 completes it. Each server reply comes as a dialog matched by its
        // message, and confirming the last dialog closes it. The backend keeps both readings as
        // meter_start and meter_end.
        for ((meter, status) in listOf("12000" to "Duty started", "12160" to "Duty completed")) {
            row(bookings, 0).findViewById<View>(R.id.dutystatus).performClick()
            val meterDialog = dialog()
            meterDialog.findViewById<EditText>(R.id.contextId)!!.setText(meter)
            press(meterDialog, DialogInterface.BUTTON_POSITIVE)
            waitUntil { dialogs().any { dialogMessage(it) == status } }
            press(dialogs().last(), DialogInterface.BUTTON_POSITIVE)
            waitUntil { !progressShowing() }
            if (status == "Duty started") assertEquals("End duty", rowText(bookings, 0, R.id.dutystatus))
        }
        assertEquals("12000", backend.requests[0].getString("meter_start"))
        assertEquals("12160", backend.requests[0].getString("meter_end"))
        // A completed booking drops out of the provider's bookings list, and provider 1's balance
        // then reads 3200.
        assertEquals(0, rows(bookings, R.id.recyclerId))
        assertEquals(3200.0, backend.balance(1), 0.001)
    }

    @Test
    fun roundTripSummaryAndCancelWithPenalty() {
        val main = login()
        row(main, 1).findViewById<View>(R.id.acceptbooking).performClick()
        val select = next(main, SelectDriverActivity::class.java)
        waitUntil { (select.findViewById<Spinner>(R.id.selectDriver).adapter?.count ?: 0) == 2 }
        assertEquals("Only the provider's cabs of the booked category or above are offered", 1, select.findViewById<Spinner>(R.id.selectCar).adapter.count)
        assertEquals("Add A Cab", text(select, R.id.groupErrorId))

        // Raising the seeded cab's model id to 3 and returning RESULT_OK to the pending add-cab
        // request reloads the screen, which now offers the cab as a second entry.
        click(select, R.id.groupErrorId)
        backend.cabs[0].put("cab_model_id", 3)
        shadowOf(select).receiveResult(shadowOf(select).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent())
        waitUntil { select.findViewById<Spinner>(R.id.selectCar).adapter.count == 2 }
        choose(select, R.id.selectCar, 1)
        choose(select, R.id.selectDriver, 1)
        // For a round trip the summary shows per-day minimum KM and TADA plus an end date, and
        // hides the one-way block and the special instructions row.
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.roundItem).visibility)
        assertEquals(View.GONE, select.findViewById<View>(R.id.onewayItem).visibility)
        assertEquals("Min KM : 250 km per day", text(select, R.id.roundmin_km))
        assertEquals("TADA : Rs. 300 per day", text(select, R.id.roundta_da))
        assertEquals(View.GONE, select.findViewById<View>(R.id.roundspecial_instructions).visibility)
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.newbookingendDdate).visibility)
        click(select, R.id.acceptrequest)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitForNext(select, MainActivity::class.java)

        // The bookings screen is started directly here instead of through the drawer.
        val bookings = start(ProvidersBookingActivity::class.java)
        waitUntil { rows(bookings, R.id.recyclerId) == 1 }
        // The options button offers cancellation. The confirmation text is app_cancelbooking
        // formatted with 200. After confirming, request 1 goes back to status 1 and provider 1 is
        // left with 800.
        row(bookings, 0).findViewById<View>(R.id.textViewOptions).performClick()
        val confirm = dialog()
        assertEquals(app.getString(R.string.app_cancelbooking, 200), dialogMessage(confirm))
        press(confirm, DialogInterface.BUTTON_POSITIVE)
        waitUntil { dialogs().any { dialogMessage(it).startsWith("Booking cancelled") } }
        press(dialogs().last(), DialogInterface.BUTTON_POSITIVE)
        waitUntil { !progressShowing() && rows(bookings, R.id.recyclerId) == 0 }
        assertEquals(1, backend.requests[1].getInt("request_status_id"))
        assertEquals(800.0, backend.balance(1), 0.001)
    }

    @Test
    fun newerReleaseOffersTheDownloadAndOthersDoNot() {
        // The installed build is compared against build_type and version_code in the backend's
        // release record. Release 1, release 0 and debug 5 all pass without the update dialog.
        // Only release 2 brings it up, so the type must be "release" and the code must exceed 1.
        backend.release.put("version_code", 1)
        login()
        for ((type, version) in listOf("release" to 1, "release" to 0, "debug" to 5)) {
            backend.release.put("build_type", type).put("version_code", version)
            start(MainActivity::class.java)
            waitUntil { !progressShowing() }
            assertTrue(dialogs().none { title(it) == "Update Application" })
        }
        backend.release.put("build_type", "release").put("version_code", 2)
        start(MainActivity::class.java)
        waitUntil { dialogs().any { title(it) == "Update Application" } }
        // The neutral button queues exactly one DownloadManager request. It is found by scanning
        // ids 0 to 9, and it points at vendor-2.apk on the local backend's port.
        press(dialogs().single { title(it) == "Update Application" }, DialogInterface.BUTTON_NEUTRAL)
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        val request = (0L..9L).mapNotNull { downloads.getRequest(it) }.single()
        assertEquals("http://127.0.0.1:${backend.port}/app/vendor-2.apk", shadowOf(request).uri.toString())
    }

    @Test
    fun pushMessageShowsNotificationOpeningMain() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val data = JSONObject().put("title", "New booking").put("message", "A booking from Pune").put("tts_message", "New booking")
                .put("is_background", false).put("image", "").put("timestamp", "2026-12-16 10:00:00").put("payload", JSONObject())
        // The copy is made through a JSON string so that removing "payload" leaves data untouched.
        // Without a payload no notification is posted under Config.NOTIFICATION_ID.
        push(JSONObject(data.toString()).apply { remove("payload") })
        assertNull(notifications.getNotification(Config.NOTIFICATION_ID))

        push(data)
        // With a payload the notification takes its title and text from the message. Its content
        // intent opens MainActivity and carries the message text as an extra.
        val notification = notifications.getNotification(Config.NOTIFICATION_ID)
        assertEquals("New booking", notification.extras.getString("android.title"))
        assertEquals("A booking from Pune", notification.extras.getString("android.text"))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals("A booking from Pune", opens.getStringExtra("message"))
    }

    @Test
    fun locationJobPostsLastKnownLocation() {
        login()
        // Logging in schedules exactly one job. Its id and extras are reused to build
        // JobParameters by hand, and the remaining constructor arguments are null or false.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = 18.52
        location.longitude = 73.85
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        // onStartJob returns true, so the job finishes later. The test waits for jobFinished and
        // then reads the coordinates of the last known GPS fix from provider 1 on the backend.
        assertTrue(service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)))
        waitUntil { shadowOf(service).isJobFinished }
        assertEquals(18.52, backend.provider(1)!!.getDouble("latitude"), 1e-9)
        assertEquals(73.85, backend.provider(1)!!.getDouble("longitude"), 1e-9)
    }

    /** Firebase hands a data message to the app's messaging service. */
    private fun push(data: JSONObject) {
        // The data travels as a JSON string under the "data" extra with sender "server".
        // startCommand delivers the intent to the service that create() has just built.
        val intent = Intent(app, MyFirebaseMessagingService::class.java).putExtra("from", "server").putExtra("data", data.toString())
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }


}
