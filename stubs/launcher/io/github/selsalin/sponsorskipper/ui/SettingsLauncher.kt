/*
 * Start of the settings screen here, not a test: Robolectric plays the Android device. It opens
 * SettingsActivity as the launcher would, walks every page and writes a PNG of each to
 * target/screens/ so a person can look at them.
 * Run: mvn -B test -Dtest=SettingsLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package io.github.selsalin.sponsorskipper.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class SettingsLauncher {
    @Test
    fun walkPages() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val out = File("target/screens").apply { mkdirs() }
        for (page in listOf("home", "rules", "tune", "overlay", "model", "cache", "about")) {
            activity.renderPage(page)
            ShadowLooper.idleMainLooper()
            val root: View = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 2000)
            val bitmap = Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(out, "$page.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("page $page -> ${file.absolutePath}")
        }
    }
}
