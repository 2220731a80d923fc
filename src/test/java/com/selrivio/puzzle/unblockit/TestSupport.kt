/*
 * Test helpers: reset clears the database singleton between tests, settleUntil runs the main
 * looper until a condition holds, and importBundledPuzzles performs a first start that imports the
 * bundled puzzles.
 */
package com.selrivio.puzzle.unblockit

import android.content.Intent
import app.data.AppDatabase
import app.data.PrefDao
import com.selrivio.puzzle.unblockit.view.activity.LauncherActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Shared by the tests. The app keeps its database in a process-wide singleton, which outlives one
 * Robolectric test, so each test starts with reset().
 */
object TestSupport {

    fun reset() {
        // The private static instance field is read by reflection, and the database is closed and
        // cleared, so the next access opens a fresh one.
        val field = AppDatabase::class.java.getDeclaredField("instance")
        field.isAccessible = true
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Runs the main looper while the app's background threads work, until the condition holds. */
    fun settleUntil(timeoutMillis: Long = 60000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        // A condition that already holds returns at once, without running the looper.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            // Each round moves looper time by 50 ms but sleeps only 5 ms, so app timers run about
            // ten times faster than the wall clock; the 60 s default limit is wall time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /** A first start: the launcher activity imports the bundled puzzle sets. */
    fun importBundledPuzzles() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup()
        val app = RuntimeEnvironment.getApplication()
        settleUntil { PrefDao.getBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_23_DONE") }
        // The launcher is torn down once the import flag is set.
        launcher.pause().stop().destroy()
    }
}
