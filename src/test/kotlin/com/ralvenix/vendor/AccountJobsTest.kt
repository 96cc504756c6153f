/*
 * Drives the account screens end to end under Robolectric against the backend the base class
 * starts. The flows covered are login and its refusals, the permission prompt, signup with photos
 * and OTP, SMS autofill, forgot password, logout and push tokens. Tests act only through views,
 * dialogs and results, and check outcomes in the backend's providers, otps and images and in
 * shared preferences. Adding a call name to backend.failing makes that call fail, which the
 * screens show as "Connection Error". The private helpers chain the signup form through the terms
 * screen up to the OTP request.
 */
package com.ralvenix.vendor

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.provider.Telephony
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.webkit.WebView
import android.widget.TextView
import com.ralvenix.vendor.activities.ForgotPasswordActivity
import com.ralvenix.vendor.activities.LoginActivity
import com.ralvenix.vendor.activities.MainActivity
import com.ralvenix.vendor.activities.SignupActivity
import com.ralvenix.vendor.activities.TermsAndConditionActivity
import com.ralvenix.vendor.activities.ValidateForgotPasswordActivity
import com.ralvenix.vendor.activities.ValidateSignUpOtpActivity
import com.ralvenix.vendor.models.GeoSearchResult
import com.ralvenix.vendor.utils.LoadingAutoCompleteTextView
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountJobsTest : AppTest() {
    /**
     * A getter, so each access reads the preferences file as it is now.
     */
    private val prefs get() = app.getSharedPreferences("vendor", Context.MODE_PRIVATE)

    @Test
    fun logInStoresProfileSchedulesLocationAndOpensMain() {
        val main = login()
        assertEquals(1, prefs.getInt("provider_id", 0))
        assertEquals("Sai Travels", prefs.getString("name", null))
        // Login stores the device's push token in "vendor_gcm", and the server has the same value
        // for provider 1.
        assertEquals(backend.provider(1)!!.getString("gcm_id"), app.getSharedPreferences("vendor_gcm", 0).getString("gcm_id", null))
        // single() fails unless exactly one job is pending; its extras carry the provider id as a
        // string.
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single()
        assertEquals("1", job.extras.getString("provider_id"))
        // The main screen's list has already been filled for provider 1 with two rows.
        assertEquals(2, main.findViewById<RecyclerView>(R.id.recyclerId).adapter!!.itemCount)
        // A stored login skips the screen.
        val again = start(LoginActivity::class.java)
        // With isLogin stored, the login screen finishes at once and forwards to the main screen.
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginRefusalsEndAsTheCodeSays() {
        val login = start(LoginActivity::class.java)
        // No password is typed, and this check comes before the push token check.
        type(login, R.id.userEmailId, "9876500001")
        click(login, R.id.signinBtn)
        waitUntil { snackbar(login) != null }
        assertEquals("Invalid login details", snackbar(login))

        // No push token exists yet in this test, so a fully filled form is refused on the device
        // with a snackbar.
        val noToken = start(LoginActivity::class.java)
        type(noToken, R.id.userEmailId, "9876500001")
        type(noToken, R.id.userPassword, "wrong")
        click(noToken, R.id.signinBtn)
        waitUntil { snackbar(noToken) != null }
        assertEquals("device is not supported.Please reinstall the app.", snackbar(noToken))

        // Once a token exists, the wrong password reaches the server, whose refusal shows as a
        // toast.
        refreshPushToken()
        click(noToken, R.id.signinBtn)
        waitUntil { toast() != null }
        assertEquals("Invalid mobile number or password", toast())
        assertFalse(prefs.getBoolean("isLogin", false))

        // With the correct password and the login call failing, the error toast shows and no login
        // is stored.
        backend.failing.add("login")
        type(noToken, R.id.userPassword, "sai@123")
        click(noToken, R.id.signinBtn)
        // This waits for the exact text because the earlier refusal toast is still the latest one
        // until the new toast appears.
        waitUntil { toast() == "Connection Error" }
        assertFalse(prefs.getBoolean("isLogin", false))
    }

    @Test
    fun loginPermissionBranches() {
        // Camera denied makes the sign-in tap ask for permissions instead of logging in.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA)
        refreshPushToken()
        val login = start(LoginActivity::class.java)
        type(login, R.id.userEmailId, "9876500001")
        type(login, R.id.userPassword, "sai@123")
        // No rationale yet: the system prompt comes straight away.
        click(login, R.id.signinBtn)
        val request = shadowOf(login).lastRequestedPermission
        assertEquals(100, request.requestCode)
        // One request covers nine permissions under request code 100.
        assertEquals(9, request.requestedPermissions.size)
        // Denied with a rationale: the explanation dialog, whose Grant asks again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true)
        // Only the fifth result is denied (-1); 0 means granted. With a rationale available, the
        // explanation dialog appears.
        login.onRequestPermissionsResult(100, request.requestedPermissions, IntArray(9) { if (it == 4) -1 else 0 })
        assertEquals("This app needs storage, sms, phone, camera and location permissions.", dialogMessage(dialog()))
        // Denied for good: only the settings can grant, so OK closes the screen.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, false)
        // Without a rationale the denial is final, and OK on the dialog closes the screen.
        login.onRequestPermissionsResult(100, request.requestedPermissions, IntArray(9) { if (it == 4) -1 else 0 })
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertTrue(login.isFinishing)
        // Granted: the login goes on.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // All nine results are 0 (granted), so the stored form goes on to log in.
        login.onRequestPermissionsResult(100, request.requestedPermissions, IntArray(9))
        waitForNext(login, MainActivity::class.java)
        assertTrue(prefs.getBoolean("isLogin", false))
    }

    @Test
    fun signUpUploadsPhotosRegistersAndLogsIn() {
        val otpScreen = signUpUntilOtp()
        // Both photos were uploaded under the "vendor/" folder before the OTP screen opened.
        assertTrue(backend.images.keys.any { it.startsWith("vendor/photo_") })
        assertTrue(backend.images.keys.any { it.startsWith("vendor/id_proof_") })
        // The backend's OTP for the new mobile number is the one that completes registration.
        type(otpScreen, R.id.otpNumber, backend.otps["9123456780"].toString())
        click(otpScreen, R.id.signupBtn)
        waitForNext(otpScreen, LoginActivity::class.java)
        val provider = backend.providerByMobile("9123456780")!!
        // City id 2 comes from picking "Mumbai,Maharashtra" in the signUp helper.
        assertEquals(2, provider.getInt("city_id"))
        assertTrue(provider.getString("document_one").startsWith("photo_"))

        val main = login("9123456780", "secret1")
        // The new provider logs in with the signup password and gets a list of one row and its own
        // push token.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.recyclerId).adapter!!.itemCount)
        assertEquals(backend.provider(provider.getInt("provider_id"))!!.getString("gcm_id"),
                app.getSharedPreferences("vendor_gcm", 0).getString("gcm_id", null))
    }

    @Test
    fun otpScreenRulesAndResend() {
        val otpScreen = signUpUntilOtp()
        // An empty OTP is refused on the screen with no server call.
        click(otpScreen, R.id.signupBtn)
        assertEquals("Please enter correct otp", error(otpScreen, R.id.input_vendorotp))
        val first = backend.otps["9123456780"]!!
        click(otpScreen, R.id.cardsendbtn)
        // Resend makes the backend issue a new OTP; the wait also lets the progress dialog close.
        waitUntil { backend.otps["9123456780"] != first && !progressShowing() }
        // The first OTP is no longer accepted after a resend, and no provider is created.
        type(otpScreen, R.id.otpNumber, first.toString())
        click(otpScreen, R.id.signupBtn)
        assertEquals("Invalid otp", error(otpScreen, R.id.input_vendorotp))
        assertNull(backend.providerByMobile("9123456780"))
        // A failed resend keeps the OTP already issued valid, so registration still goes through
        // with it.
        backend.failing.add("new-otp")
        click(otpScreen, R.id.cardsendbtn)
        waitUntil { toast() == "Connection Error" }
        type(otpScreen, R.id.otpNumber, backend.otps["9123456780"].toString())
        click(otpScreen, R.id.signupBtn)
        waitForNext(otpScreen, LoginActivity::class.java)
        assertEquals("Sign Me", backend.providerByMobile("9123456780")!!.getString("name"))
    }

    @Test
    fun refusedRegistrationStaysOnTheOtpScreen() {
        val otpScreen = signUpUntilOtp()
        // A provider with the same mobile makes the server refuse the registration.
        newProvider().put("mobile", "9123456780")
        type(otpScreen, R.id.otpNumber, backend.otps["9123456780"].toString())
        click(otpScreen, R.id.signupBtn)
        waitUntil { toast() != null }
        assertEquals("Mobile number is already registered", toast())
        // started() drains the started-activity queue, so no login screen was opened.
        assertFalse(LoginActivity::class.java.name in started(otpScreen))

        // If the first OTP request fails, signup never opens the OTP screen.
        backend.failing.add("create-otp")
        val signup = signUp()
        waitUntil { toast() == "Connection Error" }
        assertFalse(ValidateSignUpOtpActivity::class.java.name in started(signup))
    }

    @Test
    fun smsFillsTheOtpOnBothScreens() {
        val otpScreen = signUpUntilOtp()
        // The receiver takes the first run of four to six digits from the body.
        app.sendBroadcast(sms("Your Ralvenix OTP is 4821. Do not share it."))
        waitUntil { text(otpScreen, R.id.otpNumber).isNotEmpty() }
        assertEquals("4821", text(otpScreen, R.id.otpNumber))

        // The reset screen is started directly with the mobile and the expected OTP as extras.
        val forgot = start(ValidateForgotPasswordActivity::class.java, Intent().putExtra("mobile", "9876500001").putExtra("otp", 1234))
        app.sendBroadcast(sms("7310 is your code"))
        waitUntil { text(forgot, R.id.yourotpnumber).isNotEmpty() }
        assertEquals("7310", text(forgot, R.id.yourotpnumber))
    }

    @Test
    fun forgotPasswordSetsANewPassword() {
        val login = start(LoginActivity::class.java)
        click(login, R.id.troublesignin)
        val forgot = next(login, ForgotPasswordActivity::class.java)
        // A nine-digit number fails the length check before any request.
        type(forgot, R.id.yourmobilenumber, "987650000")
        click(forgot, R.id.nextforpassword)
        assertEquals("Please enter only 10 digit mobile number", error(forgot, R.id.input_yourmobilenumber))
        type(forgot, R.id.yourmobilenumber, "9876500001")
        // The first attempt fails on the server; clearing failing lets the same screen retry.
        backend.failing.add("forgot-otp")
        click(forgot, R.id.nextforpassword)
        waitUntil { toast() == "Connection Error" }
        backend.failing.clear()
        click(forgot, R.id.nextforpassword)
        val validate = start(ValidateForgotPasswordActivity::class.java, waitForNext(forgot, ValidateForgotPasswordActivity::class.java))

        type(validate, R.id.newpassword, "newpass")
        type(validate, R.id.newconfirmpassword, "newpass")
        // A typed OTP that differs from the one in the extras is refused on the device.
        type(validate, R.id.yourotpnumber, "1")
        click(validate, R.id.doneforpassword)
        assertEquals("You have entered wrong otp number.", error(validate, R.id.input_yourotpnumber))
        type(validate, R.id.yourotpnumber, backend.otps["9876500001"].toString())
        click(validate, R.id.doneforpassword)
        waitForNext(validate, LoginActivity::class.java)
        assertEquals("newpass", backend.providerByMobile("9876500001")!!.getString("password"))
        login("9876500001", "newpass")
        assertTrue(prefs.getBoolean("isLogin", false))
    }

    @Test
    fun forgotPasswordChecksInOrder() {
        val validate = start(ValidateForgotPasswordActivity::class.java, Intent().putExtra("mobile", "9876500001").putExtra("otp", 1234))
        // Each triple holds the field to fill, the value to type, and the error layout and message
        // expected before that value is typed.
        val checks = listOf(
                Triple(R.id.yourotpnumber, "1234", R.id.input_yourotpnumber to "Please enter your otp number."),
                Triple(R.id.newpassword, "abc", R.id.input_newpassword to "Please enter your new password."),
                Triple(R.id.newconfirmpassword, "abd", R.id.input_newconfirmpassword to "Please enter your confirm password"),
                Triple(R.id.newconfirmpassword, "abc", R.id.input_newconfirmpassword to "Confirm password and new password should be same."))
        checksInOrder(validate, R.id.doneforpassword, checks)
        // The server has made no such OTP, so it refuses the reset.
        click(validate, R.id.doneforpassword)
        waitUntil { toast() != null }
        assertEquals("Invalid otp", toast())
        assertNull(shadowOf(validate).nextStartedActivity)
        assertEquals("sai@123", backend.providerByMobile("9876500001")!!.getString("password"))
        backend.failing.add("new-otp")
        click(validate, R.id.cardsendbtn)
        waitUntil { toast() == "Connection Error" }
        // Setting the backend OTP to the extras' value lets the same form succeed with "abc".
        backend.otps["9876500001"] = 1234
        click(validate, R.id.doneforpassword)
        waitForNext(validate, LoginActivity::class.java)
        assertEquals("abc", backend.providerByMobile("9876500001")!!.getString("password"))
    }

    @Test
    fun signUpChecksInOrder() {
        // Registers a camera app so the photo buttons can start a capture.
        answerCamera()
        val signup = start(SignupActivity::class.java)
        click(signup, R.id.signupBtn)
        // The two photo checks come first, as toasts, each cleared by taking its photo.
        assertEquals("Please upload ID Proof picture.", toast())
        takePhoto(signup, R.id.action_camera)
        click(signup, R.id.signupBtn)
        assertEquals("Please upload Adhaar Card.", toast())
        takePhoto(signup, R.id.attach_idproof)
        val checks = listOf(
                Triple(R.id.vendorName, "Sign Me", R.id.input_vendorname to "Please enter name"),
                Triple(R.id.vendormobile, "912345678", R.id.input_vendormobile to "Please enter mobile"),
                Triple(R.id.vendormobile, "9123456780", R.id.input_vendormobile to "Please enter only 10 digit mobile number"),
                Triple(R.id.vendorpassword, "secret1", R.id.input_vendorpassword to "Please enter password"),
                Triple(R.id.vendorconfirmpassword, "secret2", R.id.input_vendorconfirmpassword to "Please enter confirm password"),
                Triple(R.id.vendorconfirmpassword, "secret1", R.id.input_vendorconfirmpassword to "Password and confirm password are not same"),
                Triple(R.id.agencyname, "Sign Cabs", R.id.input_agencyname to "Please enter agency name"),
                Triple(R.id.vendoraddress, "Andheri", R.id.input_vendoraddress to "Please enter address"))
        checksInOrder(signup, R.id.signupBtn, checks)
        // A typed city that was not picked from the suggestions gives both a field error and a
        // toast.
        type(signup, R.id.vendorcity, "Mumbai")
        click(signup, R.id.signupBtn)
        assertEquals("Please enter city name", error(signup, R.id.input_vendorcity))
        assertEquals("Please wait and select city name from the city list after typing the city name.", toast())
    }

    @Test
    fun placeSearchResultShowsItsNameAndEveryLine() {
        val address = Address(Locale.US)
        address.featureName = "Baner"
        address.setAddressLine(0, "Baner Road")
        // toString joins the feature name and the first line with ", "; the two-line address joins
        // the address lines with newlines.
        assertEquals("Baner, Baner Road", GeoSearchResult(address).toString())
        assertEquals("Baner Road", GeoSearchResult(address).getTwoLineAddress())
        address.setAddressLine(1, "Pune")
        assertEquals("Baner Road\nPune", GeoSearchResult(address).getTwoLineAddress())
    }

    @Test
    fun logOutTellsServerCancelsJobsAndClearsPrefs() {
        val main = login()
        // Logout asks for confirmation; the positive button goes ahead.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.logout, 0)
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        waitForNext(main, LoginActivity::class.java)
        assertEquals("Logged out successfully", toast())
        // The server's gcm_id is blanked, the location job is cancelled and the vendor preferences
        // are cleared.
        assertEquals("", backend.provider(1)!!.getString("gcm_id"))
        assertTrue((app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.isEmpty())
        assertFalse(prefs.contains("provider_id"))
    }

    @Test
    fun pushTokenIsKeptAndSentWhileLoggedIn() {
        // Before login the token is stored on the device only; the server has no gcm_id for
        // provider 1.
        refreshPushToken()
        val loggedOut = app.getSharedPreferences("vendor_gcm", 0).getString("gcm_id", null)!!
        assertFalse(backend.provider(1)!!.has("gcm_id"))
        login()
        // A refresh while logged in stores a new token and sends it to the server.
        refreshPushToken()
        val token = app.getSharedPreferences("vendor_gcm", 0).getString("gcm_id", null)
        assertNotEquals(loggedOut, token)
        assertEquals(token, backend.provider(1)!!.getString("gcm_id"))
    }

    /** Fills the signup form with its photos, city and terms, and returns the OTP screen it opens. */
    private fun signUpUntilOtp(): ValidateSignUpOtpActivity {
        val signup = signUp()
        // waitForNext passes over other starts and returns the OTP screen intent, which then
        // builds that screen.
        return start(ValidateSignUpOtpActivity::class.java, waitForNext(signup, ValidateSignUpOtpActivity::class.java))
    }

    /** Fills the signup form with its photos, city and terms and agrees to them, which asks for the OTP. */
    private fun signUp(): SignupActivity {
        answerCamera()
        val login = start(LoginActivity::class.java)
        click(login, R.id.signupBtn)
        val signup = next(login, SignupActivity::class.java)
        takePhoto(signup, R.id.action_camera)
        takePhoto(signup, R.id.attach_idproof)
        type(signup, R.id.vendorName, "Sign Me")
        type(signup, R.id.vendormobile, "9123456780")
        type(signup, R.id.vendorpassword, "secret1")
        type(signup, R.id.vendorconfirmpassword, "secret1")
        type(signup, R.id.agencyname, "Sign Cabs")
        type(signup, R.id.vendoraddress, "Andheri")
        val city = signup.findViewById<LoadingAutoCompleteTextView>(R.id.vendorcity)
        city.setText("Mum")
        // Typing "Mum" starts the city lookup; the wait ends when exactly one suggestion has
        // arrived.
        waitUntil { city.adapter.count == 1 }
        // Picks the first suggestion as a tap would; the field then shows the chosen city.
        city.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals("Mumbai,Maharashtra", city.text.toString())

        click(signup, R.id.signupBtn)
        // The signup button opens the terms screen for a result rather than submitting.
        val termsRequest = shadowOf(signup).nextStartedActivityForResult
        val terms = start(TermsAndConditionActivity::class.java, termsRequest.intent)
        val web = terms.findViewById<WebView>(R.id.webview)
        // Fires the page-finished callback by hand, since no page load happens here, before agree
        // is tapped.
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        click(terms, R.id.agree)
        // Hands the terms screen's result back to signup, which then requests the OTP.
        shadowOf(signup).receiveResult(termsRequest.intent, Activity.RESULT_OK, shadowOf(terms).resultIntent)
        return signup
    }

    /** An incoming SMS as the telephony stack broadcasts it: one GSM deliver PDU in UCS-2. */
    private fun sms(body: String): Intent {
        // The body in UTF-16BE; its byte count goes into the PDU's length byte.
        val text = body.toByteArray(Charsets.UTF_16BE)
        val pdu = byteArrayOf(0, 0x04, 0x04, 0x81.toByte(), 0x21, 0x43, 0, 0x08, 0x62, 0x21, 0x71, 0x21, 0x43, 0x65, 0,
                text.size.toByte()) + text
        // "format" 3gpp makes getMessagesFromIntent parse the PDU as GSM.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    }

    /** The names of the activities started so far that no check has taken yet. */
    private fun started(activity: Activity): List<String?> =
            generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()

    /**
     * Null while no snackbar is shown, since the text view exists only inside a shown snackbar.
     */
    private fun snackbar(activity: Activity): String? =
            activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()
}
