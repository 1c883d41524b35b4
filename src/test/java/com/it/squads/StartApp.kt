/*
 * Runs the app's launch path once under Robolectric with native graphics and saves the result as
 * an image. It starts the test backend and builds StartActivity, then waits up to 30 seconds for
 * the splash to leave. It lets two seconds of animation run on the main looper, then draws the
 * window's decor view into a bitmap and writes it out as a PNG.
 */
package com.it.squads

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start command: starts the app's launcher under Robolectric and writes the screen it reaches to target/start-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        TestBackend.start()
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // The splash fragment's removal marks the end of start-up, whichever screen follows it.
        waitUntil(30) { activity.supportFragmentManager.findFragmentByTag("Splash") == null }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)) // the screen's opening animations
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The decor view already has its laid-out size, so the bitmap matches the whole window.
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Reached ${activity.supportFragmentManager.fragments.map { it.tag }}; screen written to target/start-screen.png")
    }
}
