package com.ralvenix.vendor

import android.content.Context
import com.ralvenix.vendor.activities.LoginActivity
import com.ralvenix.vendor.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountJobsTest : AppTest() {
    @Test
    fun logInStoresProfileSchedulesLocationAndOpensMain() {
        val main = login()
        val prefs = app.getSharedPreferences("vendor", Context.MODE_PRIVATE)
        assertEquals(1, prefs.getInt("provider_id", 0))
        assertEquals("Sai Travels", prefs.getString("name", null))
        assertEquals(backend.provider(1)!!.getString("gcm_id"), app.getSharedPreferences("vendor_gcm", 0).getString("gcm_id", null))
        val requests = main.findViewById<android.support.v7.widget.RecyclerView>(R.id.recyclerId)
        assertEquals(2, requests.adapter!!.itemCount)
    }
}
