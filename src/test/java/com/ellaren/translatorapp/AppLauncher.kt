/*
 * Each pass builds the activity named by the current intent and advances the main looper three
 * seconds so that delayed posts run. It then saves the screen and any showing dialog, and follows
 * the activity this one started. The loop stops at MainActivity, or when an activity started none.
 */
package com.ellaren.translatorapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The start command (see README): plays the phone's part. It launches the launcher activity, lets
 * time pass, opens each activity that the app starts until MainActivity shows, taps Skip on the
 * intro as a user would, and saves a picture of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Built from the manifest's launcher entry. It is null if there is none, and then nothing
        // runs.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            // setup takes the activity through create, start and resume to visible, so its views
            // are measured before they are drawn.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // Runs everything posted within the next three seconds of fake time. For example, a
            // 2000 ms postDelayed runs but a 5000 ms one does not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            println("Screen: ${type.simpleName}")
            save(activity.window.decorView, type.simpleName)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
                println("Dialog over ${type.simpleName}")
                save(it.window!!.decorView, type.simpleName + "-dialog")
            }
            if (activity is MainActivity) break
            if (activity is IntroScreens) activity.findViewById<View>(R.id.idSkip).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Takes the next recorded start from this activity; null ends the loop.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun save(view: View, name: String) {
        // createBitmap throws for a width or height of 0, so the view must already be laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile!!.mkdirs()
        // PNG is lossless, so the quality of 100 is ignored. The path is relative to the working
        // directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path}")
    }
}
