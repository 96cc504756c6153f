package com.ralvenix.vendor

import android.widget.Button
import android.widget.EditText
import com.ralvenix.vendor.activities.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherShowsLoginForm() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("", activity.findViewById<EditText>(R.id.userEmailId).text.toString())
        assertEquals("Sign in", activity.findViewById<Button>(R.id.signinBtn).text.toString())
    }
}
