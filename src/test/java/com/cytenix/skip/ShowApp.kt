package com.cytenix.skip

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.system.exitProcess

/**
 * Starts the app outside `mvn test`, for a person to look at:
 *   mvn -q test-compile exec:java        (writes target/screenshot.png)
 *   or: mvn -q test -Dtest=ScreenCapture   (same capture, run by surefire)
 * Robolectric only runs inside its JUnit runner, so main() hands ScreenCapture to JUnitCore.
 */
object ShowApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(ScreenCapture::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        println(if (result.wasSuccessful()) "wrote ${ScreenCapture.target()}" else "screen capture failed")
        // Robolectric leaves its non-daemon "SDK 35 Main Thread" running, and exec:java waits
        // for every non-daemon thread: without exiting here the command never returns.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not named *Test: surefire leaves it out of `mvn test`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // LEGACY (the default) draws nothing into a Bitmap
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreenCapture {
    @Test
    fun capture() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // dialogs have windows of their own: draw each one that shows over the activity, centred
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            val decor = dialog.window!!.decorView
            canvas.save()
            canvas.translate((root.width - decor.width) / 2f, (root.height - decor.height) / 2f)
            decor.draw(canvas)
            canvas.restore()
        }
        writePng(bitmap, target())
    }

    companion object {
        fun target() = File(System.getProperty("skip.screenshot") ?: "target/screenshot.png")

        fun writePng(bitmap: Bitmap, file: File) {
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h)
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
            image.setRGB(0, 0, w, h, pixels, 0, w)
            file.parentFile?.mkdirs()
            ImageIO.write(image, "png", file)
        }
    }
}
