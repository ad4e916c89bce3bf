package com.dramerix

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dramerix.ui.login.LauncherFragment
import com.dramerix.ui.main.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): starts the replacement API server,
 * points the API host setting at it, launches MainActivity under Robolectric, lets it settle,
 * prints the texts on screen and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        println("API server: ${TestServer.server.baseUrl()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleFor(1100)
        waitFor("the first screen") { activity.topFragment !is LauncherFragment }
        idleFor(500)
        val root = activity.window.decorView
        println("Screen: ${activity.topFragment.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.png", "target/screen.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
