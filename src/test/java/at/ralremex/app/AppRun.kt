/*
 * Starts a backend seeded from stubs/seed.json and a LAN printer listener, points the app at the
 * backend through the ralremex.api system property, then launches MainActivity and draws its
 * window into a PNG. Both servers are closed by use after the screenshot is written.
 */
package at.ralremex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.Backend
import stubs.LanPrinter

/**
 * The README's start (not part of the test run): backend and LAN printer stand-ins, then the app
 * under Robolectric; saves what the screen shows as target/screen.png.
 * `mvn test -Dtest=AppRun`
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test fun run() {
        Backend(0, File("stubs/seed.json").readText()).use { backend ->
            LanPrinter(0).use { printer ->
                System.setProperty("ralremex.api", backend.baseUrl())
                println("Backend ${backend.baseUrl()}, LAN printer on port ${printer.port()}")
                ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
                    repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's measured size; drawing onto it relies on
                    // the NATIVE graphics mode set on the class.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target").mkdirs()
                    File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Saved target/screen.png")
                }
            }
        }
    }
}
