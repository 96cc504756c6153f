package com.ralvenix.vendor

import android.graphics.Bitmap
import android.graphics.Canvas
import com.ralvenix.vendor.activities.LoginActivity
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start, with Robolectric as the host: the backend stand-in on loopback and the three settings
 * pointed at it (AppTest), the launcher activity run, and its first screen written to
 * target/start.png. Run it with the README's start command; the test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = start(LoginActivity::class.java)
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream(File("target/start.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LoginActivity started against ${backend.appUrl}; first screen in target/start.png")
    }
}
