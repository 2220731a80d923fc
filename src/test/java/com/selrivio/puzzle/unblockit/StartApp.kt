/*
 * Drives the app under Robolectric as a device would. launch pushes each activity this app owns
 * onto a stack of controllers and prints intents meant for other apps. settle advances the main
 * looper in step with real time and handles the activities started and finished meanwhile. show
 * prints and pictures the top screen. Taps always act on the stack's last entry, so launch and
 * settle keep the stack's order matching the activities' lifecycle.
 */
package com.selrivio.puzzle.unblockit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command's runner, not a test (the normal test run leaves it out). It plays the host's
 * part under Robolectric: sends the MAIN/LAUNCHER intent, runs the main looper in real time so the
 * splash timer ends, starts each activity the app asks for (and prints the intents meant for other
 * apps), resumes the one below when the top one finishes, and prints the screen it reached (the
 * activity and its visible texts), saving a PNG of it under target/screens/. With -Dtaps=id1,id2,… it then taps those views (by id name; "back"
 * presses the back button) one after another, as a user would, printing each screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    /**
     * The open activities in start order; the last one is on top.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Counts the printed screens, numbering both the headings and the PNG files.
     */
    private var screen = 0

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Four seconds of real time let the splash timer end and its next activity start.
        settle(4000)
        show()
        // An empty or missing property gives no taps, and blank entries such as a trailing comma
        // are dropped.
        for (tap in System.getProperty("taps", "").split(',').filter { it.isNotBlank() }) {
            val top = stack.last().get()
            if (tap == "back") {
                top.onBackPressed()
            } else {
                // Names resolve against the app's own package, so only the app's id resources can
                // be tapped.
                val id = top.resources.getIdentifier(tap, "id", top.packageName)
                val view = top.window.decorView.findViewById<View>(id)
                check(view != null && view.isShown) { "no visible view $tap on ${top.javaClass.simpleName}" }
                view.performClick()
            }
            settle(1500)
            show()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        // resolveActivity gives null when nothing handles the intent; in that case, and for
        // another package's activity, the intent is only printed.
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            // Another app's screen (a browser, the store, a share target): nothing here shows it.
            println("== the app asks Android to open: $intent ${intent.extras?.keySet()?.associateWith { intent.extras!!.get(it) } ?: ""}")
            return
        }
        val type = Class.forName(info.name) as Class<out Activity>
        // The order follows Android's: the current top pauses, the new activity is created and
        // resumed, and then the one below stops.
        stack.lastOrNull()?.pause()
        stack.add(Robolectric.buildActivity(type, intent).setup())
        // A finishing activity is skipped here, because settle tears it down with pause, stop and
        // destroy.
        stack.dropLast(1).lastOrNull()?.let { if (!it.get().isFinishing) it.stop() }
    }

    // Runs the main looper for about this many milliseconds of real time, letting the app's
    // background threads work meanwhile, and acts on the activities it starts and finishes.
    private fun settle(millis: Long) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var now = System.currentTimeMillis()
        val end = now + millis
        while (now < end) {
            // Sleeping gives the background threads real time to make progress between looper
            // runs.
            Thread.sleep(20)
            val last = now
            now = System.currentTimeMillis()
            // The looper is advanced by the real time just measured, about 20 ms, so a 4000 ms
            // settle runs roughly 200 rounds and app timers fire close to their real moments.
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS)
            // At most one started activity is taken per round; any others wait for later rounds.
            app.nextStartedActivity?.let { launch(it) }
            val finished = stack.filter { it.get().isFinishing }
            if (finished.isNotEmpty()) {
                finished.forEach { it.pause().stop().destroy() }
                stack.removeAll(finished)
                // An empty stack means the app has closed, and show reports that.
                if (stack.isEmpty()) return
                // The new top comes back through restart and resume, as it does after the activity
                // above it finishes.
                stack.last().restart().resume()
            }
        }
    }

    private fun show() {
        if (stack.isEmpty()) {
            println("== the app closed")
            return
        }
        val activity = stack.last().get()
        val root = activity.window.decorView
        val texts = ArrayList<String>()
        collect(root, texts)
        screen++
        println("== screen $screen: ${activity.javaClass.simpleName}")
        texts.forEach { println("   $it") }
        // The screens.dir system property can replace the folder, which is created when it is
        // missing.
        val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // For example, the third screen on Home is saved as "3-HomeActivity.png".
        val file = File(dir, "$screen-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (picture: ${file.path})")
    }

    private fun collect(view: View, texts: MutableList<String>) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) {
            // A view without an id resource makes getResourceEntryName throw, and its text is
            // labelled "text".
            val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("text")
            // Newlines become spaces so that each text prints on one line.
            texts.add("$name: ${view.text.toString().replace('\n', ' ')}")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
        }
    }
}
