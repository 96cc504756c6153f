package com.ralvenix.vendor

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.TextInputLayout
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.ralvenix.vendor.activities.LoginActivity
import com.ralvenix.vendor.activities.MainActivity
import com.ralvenix.vendor.backend.VendorBackend
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.fcm.MyFirebaseInstanceService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Starts the backend stand-in on a free loopback port for each test and points the app's three
 * settings at it, as a run does before it starts an activity.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: VendorBackend
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = VendorBackend().start()
        AppConstant.appUrl = backend.appUrl
        AppConstant.imgUrl = backend.imgUrl
        AppConstant.updateappUrl = backend.updateUrl
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS)
        // Spinners tell their listener of a selection with the selected view, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // FileProvider caches its roots per authority, and each test has its own external storage.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper until the condition holds, while the app's background tasks talk to the stand-in. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The push token a device gets: Firebase starts MyFirebaseInstanceService, which stores it. */
    fun refreshPushToken() {
        Robolectric.buildService(MyFirebaseInstanceService::class.java).create().startCommand(0, 1)
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** The activity the given one started last, built from the intent it sent. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return start(type, intent)
    }

    /** Waits for the app to start an activity of the given type; starts of other types seen before it are passed over. */
    fun waitForNext(from: Activity, type: Class<out Activity>): Intent {
        var intent: Intent? = null
        waitUntil {
            intent = shadowOf(from).nextStartedActivity
            intent != null && intent!!.component?.className == type.name
        }
        return intent!!
    }

    /** Logs in through the launcher, as a user does, and returns the main screen it opens. */
    fun login(mobile: String = "9876500001", password: String = "sai@123"): MainActivity {
        refreshPushToken()
        val login = start(LoginActivity::class.java)
        type(login, R.id.userEmailId, mobile)
        type(login, R.id.userPassword, password)
        click(login, R.id.signinBtn)
        val intent = waitForNext(login, MainActivity::class.java)
        return start(MainActivity::class.java, intent).also { waitUntil { !progressShowing() } }
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
    }

    fun click(activity: Activity, id: Int) {
        assert(activity.findViewById<View>(id).performClick())
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun error(activity: Activity, id: Int): String? = activity.findViewById<TextInputLayout>(id).error?.toString()

    /**
     * Taps the button once per check: each shows its error on the given field layout, then the
     * field is filled with the value and the next check comes.
     */
    fun checksInOrder(activity: Activity, button: Int, checks: List<Triple<Int, String, Pair<Int, String>>>) {
        for ((field, value, expected) in checks) {
            click(activity, button)
            assertEquals(expected.second, error(activity, expected.first))
            type(activity, field, value)
        }
    }

    private fun layOut(view: View, height: Int) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
    }

    /** Lays the list out as the screen would and answers how many rows it holds. */
    fun rows(activity: Activity, list: Int): Int {
        val recycler = activity.findViewById<RecyclerView>(list)
        layOut(recycler, 8000)
        return recycler.adapter?.itemCount ?: 0
    }

    fun row(activity: Activity, position: Int, list: Int = R.id.recyclerId): View {
        rows(activity, list)
        return activity.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun rowText(activity: Activity, position: Int, id: Int): String = row(activity, position).findViewById<TextView>(id).text.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun progressShowing(): Boolean = ShadowDialog.getShownDialogs().any { it is android.app.ProgressDialog && it.isShowing }

    /** The support AlertDialog shown last. */
    fun dialog(): AlertDialog = dialogs().last()

    /** Taps one of a dialog's buttons; the dialog hands the tap on through the main looper. */
    fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialogMessage(dialog: Dialog): String = dialog.findViewById<TextView>(android.R.id.message).text.toString()

    fun answerCamera() {
        val camera = ResolveInfo()
        camera.activityInfo = ActivityInfo()
        camera.activityInfo.packageName = "com.android.camera"
        camera.activityInfo.name = "com.android.camera.Camera"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    /**
     * Taps a photo button and answers the camera as the device would: the picture written where the app asked.
     * With [recreate] the system first rebuilds the activity, as it may while the camera is open, and the
     * answer goes to the new one, which is returned.
     */
    fun <T : Activity> takePhoto(activity: T, button: Int, recreate: (() -> T)? = null): T {
        click(activity, button)
        val request = shadowOf(activity).nextStartedActivityForResult
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(Environment.getExternalStorageDirectory(), uri.path!!.removePrefix("/")).writeBytes(ByteArray(64) { it.toByte() })
        if (recreate == null) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            return activity
        }
        val again = recreate()
        shadowOf(again).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        return again
    }

    /** Taps a photo button and backs out of the camera without a picture. */
    fun cancelPhoto(activity: Activity, button: Int) {
        click(activity, button)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    }

    /** An unverified provider in Pune with no balance, cab or driver. */
    fun newProvider(): JSONObject {
        val provider = JSONObject().put("provider_id", 2).put("name", "New Cabs").put("mobile", "9000000002").put("password", "pass1")
                .put("email", "").put("agency_name", "New Cabs").put("address", "Baner").put("pincode", "").put("city_id", 1)
                .put("document_one", "").put("document_two", "").put("is_verify", 0)
        backend.providers.add(provider)
        return provider
    }

    /** Lays the screen out, as a device does before the user sees it; spinners then report their selection. */
    fun draw(activity: Activity) {
        layOut(activity.window.decorView, 1920)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks a spinner entry: the selection reaches the listener when the screen is laid out again. */
    fun choose(activity: Activity, spinner: Int, position: Int) {
        activity.findViewById<Spinner>(spinner).setSelection(position)
        draw(activity)
    }

    fun dialogs(): List<AlertDialog> = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }

    fun title(dialog: AlertDialog): String? = dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)?.text?.toString()
}
