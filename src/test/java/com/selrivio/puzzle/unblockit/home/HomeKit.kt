/*
 * Shared helpers for the Robolectric home tests: opening HomeActivity, tapping and reading views,
 * checking popups, popping started intents, writing preferences, setting Remote Config values and
 * building past timestamps. openHome, tap and idle all run the main looper for a second, so
 * delayed click handlers and popup animations have finished before a test asserts. The view
 * helpers search the popup container before the activity, so a popup's view wins over a home view
 * with the same id. started() consumes one recorded intent per call, and openHome empties that
 * queue first, so intents left over from earlier homes never reach the next assertion.
 */
package com.selrivio.puzzle.unblockit.home

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.data.PrefDao
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.view.activity.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit

// Helpers of the home tests.

val app get() = RuntimeEnvironment.getApplication()

/**
 * Clearing the queue first means the first started() after this call can only return an intent
 * this home or a later one launched. setup() runs create, start, post-create, resume and visible,
 * and the idle lets popups posted on start appear.
 */
fun openHome(): ActivityController<HomeActivity> {
    shadowOf(app).clearNextStartedActivities()
    return Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().also { idle() }
}

/** Runs the main looper past button bounces and popup animations. */
fun idle() = ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)

/** Looks in an open popup first: popups reuse some home ids. */
fun find(activity: Activity, id: Int): View =
    activity.findViewById<FrameLayout>(R.id.popupView).findViewById(id) ?: activity.findViewById(id)

/**
 * The idle after the click lets a delayed action run, such as a button bounce before the real
 * handler.
 */
fun tap(activity: Activity, id: Int) {
    find(activity, id).performClick()
    idle()
}

/**
 * Throws ClassCastException when the found view is not a TextView.
 */
fun text(activity: Activity, id: Int) = (find(activity, id) as TextView).text.toString()

/** True when the popup container is up and holds the view with this id. */
fun shows(activity: Activity, id: Int): Boolean {
    // Both conditions are needed: a view with this id found only outside the container, or a
    // container that is not VISIBLE, gives false.
    val popup = activity.findViewById<FrameLayout>(R.id.popupView)
    return popup.visibility == View.VISIBLE && popup.findViewById<View>(id) != null
}

/**
 * Robolectric removes the intent it returns, so two calls never see the same one; null when
 * nothing was started.
 */
fun started(): Intent? = shadowOf(app).nextStartedActivity

fun put(key: String, value: Long) = PrefDao.putLong(app, key, value)

/** Remote Config values (null for none), and a cached more-games icon. */
fun remote(json: String?) {
    // With null, the property is removed and the later fetch runs without a values file.
    if (json == null) {
        System.clearProperty("firebase.remoteconfig.file")
    } else {
        // The temp file is deleted when the JVM exits, not at tearDown.
        val file = File.createTempFile("remote", ".json").apply { writeText(json); deleteOnExit() }
        System.setProperty("firebase.remoteconfig.file", file.path)
        // The icon is written only when values are given, and a 4x4 PNG is enough for the popup to
        // have an image.
        File(app.filesDir, "images_icon").outputStream()
            .use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    // Runs in both branches, so clearing the values is fetched and activated just as setting them
    // is.
    FirebaseRemoteConfig.getInstance().fetchAndActivate()
}

/** The time of day hour:minute, so many calendar days ago. */
fun at(daysAgo: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
    // A negative daysAgo moves forward: at(-1, 0) is tomorrow at 00:00. Milliseconds are not
    // cleared, so the result keeps the current millisecond within the second; at(1, 23, 59) is
    // yesterday at 23:59:00 plus that remainder.
    add(Calendar.DAY_OF_YEAR, -daysAgo)
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, 0)
}.timeInMillis
