/*
 * Checks that remote config read at app start reaches RemoteConfigHelper and the home screen.
 * Given values override the defaults, and zero, negative, missing or unparsable ones fall back.
 * The app update popup follows per-section minimum versions, and more-games icons are downloaded
 * from a local HttpServer before their popup opens a store page. Native graphics mode lets the
 * downloaded PNG decode into a real bitmap.
 */
package com.selrivio.puzzle.unblockit.sync

import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.data.PrefDao
import app.media.NetworkCommon
import app.popup.PopupManager
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.AppUpdateSection
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.view.activity.HomeActivity
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import remoteconfig.RemoteConfigHelper
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/** The app is created lazily, so each test's config file is in place when the app starts and fetches it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteConfigTest {

    @get:Rule
    val dir = TemporaryFolder()

    @Before
    fun setUp() = TestSupport.reset()

    @After
    fun tearDown() {
        // Cleared so that the next test's lazily created app does not read this test's file.
        System.clearProperty("firebase.remoteconfig.file")
    }

    private fun config(json: String) {
        // Must run before the app is first created or fetchConfig is called, since the file is
        // read at that point.
        System.setProperty("firebase.remoteconfig.file", dir.newFile().apply { writeText(json) }.path)
    }

    @Test
    fun configValuesAtStartOverrideTheDefaults() {
        config("""{"daily_undo_reward_points": 4, "home_video_undo_reward_points": "7", "home_video_hint_reward_points": 2}""")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // 9 is 7 plus 2, the two home video rewards, with the 7 given as a string; the wait covers
        // a fetch that finishes after setup.
        TestSupport.settleUntil(10000) { home.findViewById<TextView>(R.id.tvWatchAd).text == "9" }
        assertEquals("4", home.findViewById<TextView>(R.id.tvUndoHomePoints).text)
    }

    @Test
    fun zeroMissingOrUnreadableValuesFallBack() {
        config("""{"daily_undo_reward_points": 0, "max_undo_reward_points": -3, "puzzle_count_for_ad_list": "[5,4]", "more_games": "{not json"}""")
        RemoteConfigHelper.fetchConfig()
        // 0 and -3 are treated as unset, so daily undo falls back to 2 and max undo to 6, and the
        // absent home video undo gives 3.
        assertEquals(2L, RemoteConfigHelper.getDailyUndoRewardPoints())
        assertEquals(6L, RemoteConfigHelper.getMaxUndoRewardPoints())
        assertEquals(3L, RemoteConfigHelper.getHomeVideoUndoRewardPoints())
        // Even the readable list [5,4] leaves BEGINNER at 2, and text that is not JSON gives no
        // more-games entry.
        assertEquals(2, RemoteConfigHelper.getPuzzleCountForAd(DisplayLevel.BEGINNER))
        assertNull(RemoteConfigHelper.getMoreGames())
    }

    @Test
    fun appUpdatePopupShowsForTheSectionsBelowTheirMinimumVersion() {
        config("""{"min_supported_app_version_map": "{\"2\": 30, \"3\": 40}"}""")
        RemoteConfigHelper.fetchConfig()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val popup = home.findViewById<FrameLayout>(R.id.popupView)
        // With 30 for section 2 and 40 for section 3, an app version from 30 up to 39 gets no
        // popup for section 2 and one for section 3.
        assertFalse(PopupManager.showAppUpdatePopup(AppUpdateSection.valueOf(2), home, popup))
        assertTrue(PopupManager.showAppUpdatePopup(AppUpdateSection.valueOf(3), home, popup))
        assertNotNull(popup.findViewById(R.id.clAppUpdateRoot))
    }

    @Test
    fun moreGamesIconIsDownloadedAndItsPopupOpensTheStorePage() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val requests = AtomicInteger()
        // Port 0 lets the system pick a free port, which is read back through server.address.port,
        // and every request is counted whatever its path.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.incrementAndGet()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val urls = listOf(7, 8).map { "http://127.0.0.1:${server.address.port}/icon$it.png" }
            // The game objects sit inside a JSON string value, so their quotes are escaped;
            // urls[id - 7] gives game 7 the first URL and game 8 the second.
            fun game(id: Int) = """\"$id\": {\"packageName\": \"com.example.game$id\", \"title\": \"Game $id\",
                \"desc\": \"Try it\", \"cta\": \"Get it\", \"url\": \"${urls[id - 7]}\"}"""
            config("""{"more_games_order": "[7, 8]", "more_games": "{${game(7)}, ${game(8)}}"}""")
            // Under LazyApplication this first call creates the app, which starts the fetch and
            // the icon downloads.
            val app = RuntimeEnvironment.getApplication()
            TestSupport.settleUntil(10000) { urls.all { NetworkCommon.isImageCached(it) } }
            // Exactly one request per icon is expected.
            assertEquals(2, requests.get())

            // A user who first opened the app ten minutes ago comes back to the home screen.
            PrefDao.putBoolean(app, "PREF_IS_FIRST_APP_LAUNCH", false)
            PrefDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", System.currentTimeMillis() - 600000)
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            assertEquals("Game 7", home.findViewById<TextView>(R.id.tvMoreGamesTitle).text)
            val icon = home.findViewById<ImageView>(R.id.ivMoreGamesIcon).drawable as BitmapDrawable
            // A width of 48 shows that the icon is the PNG served above.
            assertEquals(48, icon.bitmap.width)

            home.findViewById<TextView>(R.id.tvMoreGamesCTA).performClick()
            TestSupport.settleUntil { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals("market://details?id=com.example.game7", shadowOf(app).nextStartedActivity.dataString)
        } finally {
            // Stops at once, even when an assertion fails, so the port and the server thread are
            // released.
            server.stop(0)
        }
    }
}
