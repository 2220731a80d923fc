/*
 * Checks the cold start under Robolectric: the manifest's launch intent resolves to
 * LauncherActivity, which, once created and resumed, starts HomeActivity and finishes itself while
 * the bundled-puzzle import runs in the background.
 */
package com.selrivio.puzzle.unblockit

import android.content.Intent
import app.data.PrefDao
import com.selrivio.puzzle.unblockit.view.activity.HomeActivity
import com.selrivio.puzzle.unblockit.view.activity.LauncherActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun launcherIntentShowsTheSplashThenHome() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LauncherActivity::class.java.name, intent.component!!.className)
        // setup drives create, start and resume, as the system does for a launch.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in next as soon
        // as one appears; the looper runs meanwhile so the splash delay can pass.
        TestSupport.settleUntil { next = shadowOf(app).nextStartedActivity; next != null }
        assertEquals(HomeActivity::class.java.name, next!!.component!!.className)
        // The launcher finishes itself rather than staying below Home.
        assertTrue(launcher.isFinishing)
        // The import goes on in the background; it finishes before the next test starts.
        TestSupport.settleUntil { PrefDao.getBoolean(app, "PREF_IS_DEFAULT_PUZZLES_SET_23_DONE") }
    }
}
