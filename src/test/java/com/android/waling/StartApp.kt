package com.android.waling

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (see README): Robolectric has created WalingApplication from the manifest; this
 * launches the launcher activity as the phone would, follows the activity that it starts, prints
 * the texts on the screen and writes target/screen.png. -Dwaling.openId=<id> starts as a user who
 * has logged in before, and -Dwaling.role=<name> gives that user a role to chat with.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Phone.server
        System.getProperty("waling.openId")?.let { openId ->
            val token = Phone.loggedInUser(openId)
            System.getProperty("waling.role")?.let { Phone.createRole(token, it) }
        }
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
        var activity: Activity = Robolectric.buildActivity(cls, launcher).setup().get()
        Phone.settle(3_000)
        (shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity)?.let {
            val next = Class.forName(it.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(next, it).setup().get()
            Phone.settle(2_000)
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        Phone.texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png")
    }
}
