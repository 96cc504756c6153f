package com.ralvenix.vendor

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ralvenix.vendor.activities.LoginActivity
import com.ralvenix.vendor.backend.VendorBackend
import com.ralvenix.vendor.constants.AppConstant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start, with Robolectric as the host: the backend stand-in on loopback, the three settings
 * pointed at it, the launcher activity run, and its first screen written to target/start.png.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = VendorBackend().start()
        AppConstant.appUrl = backend.appUrl
        AppConstant.imgUrl = backend.imgUrl
        AppConstant.updateappUrl = backend.updateUrl
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream(File("target/start.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LoginActivity started against ${backend.appUrl}; first screen in target/start.png")
        backend.stop()
    }
}
