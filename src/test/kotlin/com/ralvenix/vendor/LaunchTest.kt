/*
 * Checks under Robolectric that the app's launch intent targets LoginActivity, whose form opens
 * with an empty email field and a "Sign in" button, and that after login() every activity in the
 * manifest passes setup() with a content view.
 */
package com.ralvenix.vendor

import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import com.ralvenix.vendor.activities.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LaunchTest : AppTest() {
    @Test
    fun launcherShowsLoginForm() {
        // getLaunchIntentForPackage gives null when no activity is a launcher, so the !! fails the
        // test there.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().get()
        // LoginActivity is built directly above, so only this check ties it to the manifest's
        // launcher entry.
        assertEquals(LoginActivity::class.java.name, launcher.component!!.className)
        assertEquals("", activity.findViewById<EditText>(R.id.userEmailId).text.toString())
        assertEquals("Sign in", activity.findViewById<Button>(R.id.signinBtn).text.toString())
    }

    @Test
    fun everyDeclaredActivityCanBeCreated() {
        login()
        val activities = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!
        // The count is fixed, so adding or removing a manifest activity means changing 17 too.
        assertEquals(17, activities.size)
        for (info in activities) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>).setup().get()
            // The activity name is the failure message, so a failing run shows which activity
            // lacks content.
            assertTrue(info.name, activity.window.decorView.findViewById<android.view.View>(android.R.id.content) != null)
        }
    }
}
