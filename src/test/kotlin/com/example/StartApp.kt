/*
 * The start command (README, "Start"): starts the API stand-in, launches the app under Robolectric
 * as Android's launcher would (the manifest's launcher activity, with PakEvApplication created from
 * the manifest and pointed at the stand-in), waits for the map's charger pins, saves a picture of
 * that first screen to target/start-screen.png and prints where. Its name doesn't end in Test, so
 * the normal test run skips it.
 */
package com.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.stub.PakEvStubServer
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h840dp-xhdpi")
class StartApp {
    private fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<PakEvApplication>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            var pins = 0
            val deadline = System.currentTimeMillis() + 30_000
            while (pins == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                scenario.onActivity { pins = find(it.window.decorView)?.overlays?.count { o -> o is Marker } ?: 0 }
            }
            check(pins > 0) { "No charger pins appeared on the map" }
            // One more second lets the screen settle (the progress bar goes, the map lays out).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val file = File("target/start-screen.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("PakEV started on the Map tab with $pins charger pins; screenshot: $file")
        }
    }

    companion object {
        private lateinit var server: PakEvStubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = startStubServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
