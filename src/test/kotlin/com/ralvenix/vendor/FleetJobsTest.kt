/*
 * Exercises the provider's fleet and account screens against AppTest's fake backend: cab and
 * driver lists, their add and edit forms, profile editing, the transaction list and the
 * server-error toasts. Screens are opened from the navigation drawer or started by hand with the
 * intent a list asked for. Feeding the child's result back with receiveResult makes the list
 * reload. Photo steps go through answerCamera, takePhoto and cancelPhoto, and each upload is
 * confirmed by its stored name in backend.images. Validation tests submit over and over and expect
 * one message per unfilled field in a fixed order. Adding a name to backend.failing makes that
 * endpoint fail, so the "Connection Error" toast can be checked.
 */
package com.ralvenix.vendor

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.bumptech.glide.request.Request
import com.ralvenix.vendor.activities.AccountActivity
import com.ralvenix.vendor.activities.AddCabActivity
import com.ralvenix.vendor.activities.AddDriverActivity
import com.ralvenix.vendor.activities.CabListActivity
import com.ralvenix.vendor.activities.DriverListActivity
import com.ralvenix.vendor.activities.EditCabActivity
import com.ralvenix.vendor.activities.EditDriverActivity
import com.ralvenix.vendor.activities.EditProviderActivity
import com.ralvenix.vendor.activities.MainActivity
import com.ralvenix.vendor.activities.ProvidersBookingActivity
import com.ralvenix.vendor.adapter.AccountDataListAdapter
import com.ralvenix.vendor.adapter.CabListAdapter
import com.ralvenix.vendor.adapter.DriverListAdapter
import com.ralvenix.vendor.models.AccountBean
import com.ralvenix.vendor.models.Detail
import com.ralvenix.vendor.models.DriverBean
import com.ralvenix.vendor.models.RequestBean
import com.ralvenix.vendor.utils.LoadingAutoCompleteTextView
import com.ralvenix.vendor.webservice.WebserviceImplementation
import org.apache.http.message.BasicNameValuePair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class FleetJobsTest : AppTest() {

    @Test
    fun cabsListAddAndEditUnverified() {
        // Photo steps later in the test depend on answerCamera having been called first.
        answerCamera()
        val main = login()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.add_cab, 0)
        val list = next(main, CabListActivity::class.java)
        waitUntil { rows(list, R.id.recyclerId) == 1 }
        assertEquals("Dzire", rowText(list, 0, R.id.item_data))
        assertEquals("Verified", rowText(list, 0, R.id.verificationStatus))
        // A verified cab's row hides its edit button.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.editView).visibility)

        click(list, R.id.action_add)
        // The add screen is started from the exact intent the list requested, so its result can
        // later go back to that same request.
        val addRequest = shadowOf(list).nextStartedActivityForResult
        val add = start(AddCabActivity::class.java, addRequest.intent)
        // The cab model spinner fills from the server, and the test waits until it holds four
        // entries.
        waitUntil { (add.findViewById<Spinner>(R.id.cab_modelNumber).adapter?.count ?: 0) == 4 }
        choose(add, R.id.cab_modelNumber, 1)
        type(add, R.id.cab_registerName, "mh14cd5678")
        takePhoto(add, R.id.attach_rc)
        // Cancelling a second RC capture keeps the photo already taken. The cab is still saved
        // with that image stored under document_three.
        cancelPhoto(add, R.id.attach_rc)
        add.findViewById<CheckBox>(R.id.check_hasac).isChecked = true
        click(add, R.id.addCabBtn)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitUntil { add.isFinishing }
        assertEquals("Cab added", toast())
        val cab = backend.cabs.last()
        // The lower-case registration typed earlier is stored upper-cased, and the ticked AC box
        // is stored as 1.
        assertEquals("MH14CD5678", cab.getString("reg_number"))
        assertEquals(1, cab.getInt("ac"))
        assertTrue(backend.images.containsKey("cab/" + cab.getString("document_three")))

        // Handing the add screen's own result back reloads the list to two rows. The new cab reads
        // "Not Verified" and, unlike the verified one, can be edited.
        shadowOf(list).receiveResult(addRequest.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        waitUntil { rows(list, R.id.recyclerId) == 2 }
        assertEquals("Not Verified", rowText(list, 1, R.id.verificationStatus))
        row(list, 1).findViewById<View>(R.id.editView).performClick()
        // The edit screen reloads the stored values: the upper-case registration, AC ticked and
        // the model chosen at index 1. The new model and registration land in the same backend
        // object held as cab.
        val edit = start(EditCabActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent)
        waitUntil { text(edit, R.id.cab_registerName) == "MH14CD5678" }
        assertTrue(edit.findViewById<CheckBox>(R.id.check_hasac).isChecked)
        assertEquals("Indica", (edit.findViewById<Spinner>(R.id.cab_modelNumber).selectedItem as com.ralvenix.vendor.models.CabModel).model_name)
        choose(edit, R.id.cab_modelNumber, 2)
        type(edit, R.id.cab_registerName, "MH14CD9999")
        // Editing succeeds without taking a new RC photo.
        cancelPhoto(edit, R.id.attach_rc)
        click(edit, R.id.addCabBtn)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitUntil { edit.isFinishing }
        assertEquals("MH14CD9999", cab.getString("reg_number"))
        assertEquals(2, cab.getInt("cab_model_id"))
    }

    @Test
    fun cabChecksInOrderAndRegistrationFilter() {
        answerCamera()
        login()
        val add = start(AddCabActivity::class.java)
        waitUntil { (add.findViewById<Spinner>(R.id.cab_modelNumber).adapter?.count ?: 0) == 4 }
        // Each pair holds the message expected on submit and the action that satisfies it. The
        // loop proves the order of checks: model, RC photo, GPS number once the GPS box is ticked,
        // then registration. The last action is empty because the loop ends there.
        val steps = listOf<Pair<String, () -> Unit>>(
                "Please select the cab model" to { choose(add, R.id.cab_modelNumber, 3) },
                "Please upload RC Picture" to { takePhoto(add, R.id.attach_rc); add.findViewById<CheckBox>(R.id.check_hasgps).isChecked = true },
                "Please enter the gps number" to { type(add, R.id.cab_gpsNum, "GPS-1") },
                "Please enter cab RC Number" to { })
        for ((message, fix) in steps) {
            click(add, R.id.addCabBtn)
            press(dialog(), DialogInterface.BUTTON_POSITIVE)
            assertEquals(message, toast())
            fix()
        }
        // None of the rejected submits created a cab, so only the seeded one exists.
        assertEquals(1, backend.cabs.size)

        // The registration field upper-cases letters and drops a typed hyphen. An empty value is
        // allowed in the field and only rejected on submit.
        type(add, R.id.cab_registerName, "ab1")
        assertEquals("AB1", text(add, R.id.cab_registerName))
        type(add, R.id.cab_registerName, "AB1-")
        assertEquals("AB1", text(add, R.id.cab_registerName))
        type(add, R.id.cab_registerName, "")
        assertEquals("", text(add, R.id.cab_registerName))

        // Cab 1 with model 2 is the seeded cab MH12AB1234, which the list test showed as verified.
        val edit = start(EditCabActivity::class.java, android.content.Intent().putExtra("cab_id", 1).putExtra("cab_model_id", 2))
        waitUntil { text(edit, R.id.cab_registerName) == "MH12AB1234" }
        draw(edit)
        type(edit, R.id.cab_registerName, "")
        // The edit form checks for an empty registration before any server call.
        click(edit, R.id.addCabBtn)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("Please enter cab registeration number", toast())
        type(edit, R.id.cab_registerName, "mh12ab1235")
        click(edit, R.id.addCabBtn)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitUntil { !progressShowing() }
        // The server refuses to edit a verified cab, and its message appears as a toast.
        assertEquals("A verified cab can not be edited", toast())
        // With editcab failing, the same submit instead ends in "Connection Error".
        backend.failing.add("editcab")
        click(edit, R.id.addCabBtn)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitUntil { toast() == "Connection Error" }
    }

    @Test
    fun driversListAddAndEditUnverified() {
        answerCamera()
        val main = login()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.add_driver, 0)
        val list = next(main, DriverListActivity::class.java)
        waitUntil { rows(list, R.id.recyclerId) == 1 }
        assertEquals("Ramesh Patil", rowText(list, 0, R.id.item_data))
        assertEquals("Verified", rowText(list, 0, R.id.verificationStatus))

        click(list, R.id.action_add)
        val addRequest = shadowOf(list).nextStartedActivityForResult
        // The screen is built through a controller, so takePhoto can recreate it during the
        // capture. From then on the test uses the recreated instance. The later upload of all
        // three documents shows that the capture survived the recreation.
        val adding = Robolectric.buildActivity(AddDriverActivity::class.java, addRequest.intent).setup()
        val add = takePhoto(adding.get(), R.id.action_cameraDriver) { adding.recreate().get() }
        takePhoto(add, R.id.attach_pid)
        takePhoto(add, R.id.attach_dl)
        type(add, R.id.driverName, "Suresh More")
        type(add, R.id.dlnumber, "MH1220150099887")
        type(add, R.id.drivermobile, "9876500022")
        type(add, R.id.driveraddress, "Wakad")
        click(add, R.id.addDriverBtn)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitUntil { add.isFinishing }
        assertEquals("Driver added", toast())
        val driver = backend.drivers.last()
        assertEquals("Suresh More", driver.getString("name"))
        // All three documents are stored under driver/ by the names the backend saved on the
        // driver.
        for (key in listOf("document_one", "document_two", "document_three")) {
            assertTrue(key, backend.images.containsKey("driver/" + driver.getString(key)))
        }

        shadowOf(list).receiveResult(addRequest.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        waitUntil { rows(list, R.id.recyclerId) == 2 }
        row(list, 1).findViewById<View>(R.id.editView).performClick()
        val edit = start(EditDriverActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent)
        waitUntil { text(edit, R.id.driverName) == "Suresh More" }
        assertEquals(driver.getString("document_three"), text(edit, R.id.attached_dl))
        // Glide's request is read from the profile view's tag by reflection. Its model must be the
        // URL built from backend.imgUrl, the driver folder and document_one.
        val photo = ReflectionHelpers.getField<Request>(edit.findViewById<ImageView>(R.id.driver_profile).tag, "full")
        assertEquals(backend.imgUrl + "driver/" + driver.getString("document_one"), ReflectionHelpers.getField<Any>(photo, "model"))
        type(edit, R.id.driveraddress, "Hinjewadi")
        click(edit, R.id.addDriverBtn)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitUntil { edit.isFinishing }
        assertEquals("Driver updated", toast())
        // The address change is written into the same backend object that the add step created.
        assertEquals("Hinjewadi", driver.getString("address"))
    }

    @Test
    fun driverChecksInOrder() {
        answerCamera()
        login()
        val add = start(AddDriverActivity::class.java)
        // Missing photos are reported by toast, driver photo before licence. The ID proof photo is
        // never taken here, yet the form still reaches its warning.
        click(add, R.id.addDriverBtn)
        assertEquals("Please add driver photo", toast())
        takePhoto(add, R.id.action_cameraDriver)
        click(add, R.id.addDriverBtn)
        assertEquals("Please upload driver license picture ", toast())
        takePhoto(add, R.id.attach_dl)
        // Each Triple gives a field, the value to type, and the input layout whose error is
        // expected on the next submit before that value goes in. The mobile field appears twice:
        // empty gives the "enter mobile" error, and eight digits give the 10-digit error.
        val checks = listOf(
                Triple(R.id.driverName, "Suresh More", R.id.input_drivername to "Please enter driver name"),
                Triple(R.id.dlnumber, "MH1220150099887", R.id.input_dlnumber to "Please enter driving license number"),
                Triple(R.id.drivermobile, "98765000", R.id.input_drivermobile to "Please enter driver mobile number"),
                Triple(R.id.drivermobile, "9876500022", R.id.input_drivermobile to "Please enter only 10 digit mobile number"),
                Triple(R.id.driveraddress, "Wakad", R.id.input_driveraddress to "Please enter driver address"))
        checksInOrder(add, R.id.addDriverBtn, checks)
        click(add, R.id.addDriverBtn)
        // With every field valid, submit shows the app_driverwarning dialog. The add request is
        // sent only when it is confirmed, and the failing driver endpoint then gives "Connection
        // Error".
        assertEquals(app.getString(R.string.app_driverwarning), dialogMessage(dialog()))
        backend.failing.add("driver")
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitUntil { toast() == "Connection Error" }
    }

    @Test
    fun verificationLabels() {
        // Going by each constructor's last value: cab 0 and driver 1 read "Not Verified". Cab 1
        // and driver 2 read "Verified" in colorSuccess.
        val cabs = CabListAdapter(app, listOf(Detail(1, 1, "Indica", "A1", 0), Detail(2, 1, "Indica", "A2", 1)), null)
        val drivers = DriverListAdapter(app, listOf(DriverBean(1, "A", "1", "a.jpg", 1), DriverBean(2, "B", "2", "b.jpg", 2)), null)
        val labels = listOf(cabs, drivers).flatMap { adapter ->
            @Suppress("UNCHECKED_CAST")
            val typed = adapter as android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder>
            (0..1).map {
                val holder = typed.createViewHolder(android.widget.FrameLayout(app), 0)
                typed.bindViewHolder(holder, it)
                val label = holder.itemView.findViewById<TextView>(R.id.verificationStatus)
                label.text.toString() to (label.currentTextColor == app.resources.getColor(R.color.colorSuccess))
            }
        }
        assertEquals(listOf("Not Verified" to false, "Verified" to true, "Not Verified" to false, "Verified" to true), labels)
    }

    @Test
    fun editProfileWhileUnverified() {
        answerCamera()
        val provider = newProvider()
        val main = login(provider.getString("mobile"), "pass1")
        // The unverified provider's opening dialogs are closed so they don't cover the drawer
        // header.
        dialogs().forEach { it.dismiss() }
        // Tapping the drawer header starts EditProviderActivity for a result with request code
        // 100.
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        val editing = Robolectric.buildActivity(EditProviderActivity::class.java, request.intent).setup()
        waitUntil { text(editing.get(), R.id.vendorName) == "New Cabs" }
        assertEquals("Pune", text(editing.get(), R.id.vendorcity))

        // The first submit without an ID proof picture stops at a toast.
        click(editing.get(), R.id.signupBtn)
        assertEquals("Please upload ID Proof picture.", toast())
        takePhoto(editing.get(), R.id.attach_idproof)
        // The profile photo capture recreates the screen. The test waits for the reload to finish
        // before typing.
        val edit = takePhoto(editing.get(), R.id.action_camera) { editing.recreate().get() }
        waitUntil { text(edit, R.id.vendorName) == "New Cabs" && !progressShowing() }
        type(edit, R.id.vendorName, "New Cabs Mumbai")
        val city = edit.findViewById<LoadingAutoCompleteTextView>(R.id.vendorcity)
        // Typing "Mum" loads one city suggestion. Picking it switches the provider to city 2.
        city.setText("Mum")
        waitUntil { city.adapter.count == 1 }
        city.onItemClickListener.onItemClick(null, null, 0, 0)
        // The first save fails with a Connection Error. After failing is cleared, the same form
        // saves and the screen finishes.
        backend.failing.add("editprovider")
        click(edit, R.id.signupBtn)
        waitUntil { toast() == "Connection Error" }
        backend.failing.clear()
        click(edit, R.id.signupBtn)
        waitUntil { edit.isFinishing }
        assertEquals(2, provider.getInt("city_id"))
        assertTrue(provider.getString("document_one").startsWith("photo_"))
        for (key in listOf("document_one", "document_two")) {
            assertTrue(key, backend.images.containsKey("vendor/" + provider.getString(key)))
        }
        val prefs = app.getSharedPreferences("vendor", 0)
        // The saved name and city are also copied into the "vendor" preferences.
        assertEquals("New Cabs Mumbai", prefs.getString("name", null))
        assertEquals(2, prefs.getInt("city_id", 0))

        // Returning the result to MainActivity reloads the requests for the new city, which shows
        // a single Mumbai to Pune request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        waitUntil { !progressShowing() && rows(main, R.id.recyclerId) == 1 }
        assertEquals("oneway from Mumbai to Pune", rowText(main, 0, R.id.item_info))
    }

    @Test
    fun accountListsTransactionsWithDetails() {
        // Before login the test calls the backend directly. pairprovider assigns cab 1 and driver
        // 1 to request 1. The two trip calls post readings 100 and 260, the same 160 km as the
        // booking test, and the balance again reads 3200.
        for ((name, extra) in listOf("pairprovider" to listOf("cab_id" to "1", "driver_id" to "1"),
                "trip" to listOf("meter_reading" to "100"), "trip" to listOf("meter_reading" to "260"))) {
            val fields = (listOf("provider_id" to "1", "request_id" to "1") + extra).map { BasicNameValuePair(it.first, it.second) }
            WebserviceImplementation().postService(backend.appUrl + "v1/providers/" + name, fields)
        }
        val main = login()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.accountdetails, 0)
        val account = next(main, AccountActivity::class.java)
        waitUntil { rows(account, R.id.recyclerId) == 2 }
        assertEquals("Avail. Amount Rs. 3200.0", text(account, R.id.balanceId))
        // Row 0 carries no trip details, so its toggle is hidden.
        assertEquals(View.GONE, row(account, 0).findViewById<View>(R.id.togglebtn).visibility)

        val duty = row(account, 1)
        assertEquals("Rs. 2200.0", duty.findViewById<TextView>(R.id.totalamount).text.toString())
        // The duty row shows 2200 as the transaction amount, while the expandable details show the
        // trip total of 2600 and the cab. The toggle opens and closes them.
        assertEquals("Total Amount: Rs. 2600", duty.findViewById<TextView>(R.id.totalamountItem).text.toString())
        assertEquals("Cab: Dzire MH12AB1234", duty.findViewById<TextView>(R.id.cabItem).text.toString())
        val details = duty.findViewById<View>(R.id.expandId)
        assertEquals(View.GONE, details.visibility)
        duty.findViewById<View>(R.id.togglebtn).performClick()
        assertEquals(View.VISIBLE, details.visibility)
        duty.findViewById<View>(R.id.togglebtn).performClick()
        assertEquals(View.GONE, details.visibility)
    }

    @Test
    fun recycledRowsShowTheirOwnItem() {
        // Row 0 is bound first and row 1 after it on the same holder, so anything row 0 set must
        // be cleared. Row 1 with value 0 gets a blank label and a visible edit button. Its empty
        // photo name leaves no Glide request in the tag.
        val drivers = DriverListAdapter(app, listOf(DriverBean(1, "A", "1", "a.jpg", 2), DriverBean(2, "B", "2", "", 0)), null)
        val driverRow = drivers.createViewHolder(FrameLayout(app), 0)
        drivers.bindViewHolder(driverRow, 0)
        drivers.bindViewHolder(driverRow, 1)
        assertEquals(View.VISIBLE, driverRow.editView.visibility)
        assertEquals("", driverRow.verificationStatus.text.toString())
        assertNull("no photo is loaded", driverRow.driver_profile.tag)
        val cabs = CabListAdapter(app, listOf(Detail(1, 1, "Indica", "A1", 1), Detail(2, 1, "Indica", "A2", 2)), null)
        val cabRow = cabs.createViewHolder(FrameLayout(app), 0)
        cabs.bindViewHolder(cabRow, 0)
        cabs.bindViewHolder(cabRow, 1)
        assertEquals("", cabRow.verificationStatus.text.toString())

        // Both beans share one details object. Expanding row 0 must not carry over when the holder
        // is rebound to row 1.
        val details = RequestBean("1", "", "Baner", "Ramesh Patil", "Dzire", "2600", "400", "2200", "2200", "400")
        val accounts = AccountDataListAdapter(app, (1..2).map {
            AccountBean(it, 1, 2200.0, "credit", "DUTY-$it", "TXN$it", 0, "Duty completed", "system", "admin", "", false, details)
        })
        val accountRow = accounts.createViewHolder(FrameLayout(app), 0)
        accounts.bindViewHolder(accountRow, 0)
        accountRow.togglebtn.performClick()
        assertEquals(View.VISIBLE, accountRow.expandId.visibility)
        accounts.bindViewHolder(accountRow, 1)
        assertEquals(View.GONE, accountRow.expandId.visibility)
    }

    @Test
    fun screensReportAServerErrorPage() {
        login()
        // Each pair names the endpoint to fail and how to open the screen that calls it.
        // EditCabActivity appears twice because it loads both the cab models and the cab.
        val screens = listOf<Pair<String, () -> Activity>>(
                "requests" to { start(MainActivity::class.java) },
                "requestsbyprovider" to { start(ProvidersBookingActivity::class.java) },
                "accounts" to { start(AccountActivity::class.java) },
                "vechilesbyprovider" to { start(CabListActivity::class.java) },
                "driversbyprovider" to { start(DriverListActivity::class.java) },
                "cabmodels" to { start(AddCabActivity::class.java) },
                "cabmodels" to { start(EditCabActivity::class.java, Intent().putExtra("cab_id", 1).putExtra("cab_model_id", 2)) },
                "showcab" to { start(EditCabActivity::class.java, Intent().putExtra("cab_id", 1).putExtra("cab_model_id", 2)) },
                "showdriver" to { start(EditDriverActivity::class.java, Intent().putExtra("driver_id", 1)) },
                "showprovider" to { start(EditProviderActivity::class.java) })
        for ((endpoint, open) in screens) {
            // Failing endpoints and toasts are reset before each screen, so every check sees only
            // that screen's error. The endpoint name serves as the assertion message.
            backend.failing.clear()
            backend.failing.add(endpoint)
            ShadowToast.reset()
            val screen = open()
            waitUntil { toast() != null && !progressShowing() }
            assertEquals(endpoint, "Connection Error", toast())
            screen.finish()
        }
    }
}
