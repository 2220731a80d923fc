/*
 * Checks where ads appear and what they grant: banners on the browsing screens, a native ad in the
 * restart and leave popups, an interstitial after a level's count of wins, and hint, undo and
 * extra-time rewards. It also checks that the per-level interstitial counts follow a local
 * remote-config file. Game tests import the bundled puzzles and open a beginner puzzle through
 * AdsSupport, and every test clears the database singleton first.
 */
package com.selrivio.puzzle.unblockit.billing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.user.UserHelper
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.rewarded.ClosedEarlyRewardedAd
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.billing.AdsSupport.tap
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.view.activity.DifficultySelectionActivity
import com.selrivio.puzzle.unblockit.view.activity.HomeActivity
import com.selrivio.puzzle.unblockit.view.activity.PuzzleGamePlayActivity
import com.selrivio.puzzle.unblockit.view.activity.PuzzleListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import remoteconfig.RemoteConfigHelper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * A banner counts as loading when it is visible and has an ad listener attached.
     */
    private fun assertBannerLoads(activity: Activity) {
        val banner = activity.findViewById<AdView>(R.id.adView)
        assertEquals(View.VISIBLE, banner.visibility)
        assertNotNull(banner.adListener)
    }

    @Test
    fun bannersOnHomeModeAndLevelAndListScreens() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertBannerLoads(home)
        assertBannerLoads(Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup().get())
        // The list screen is given an explicit intent built from the home activity as its context.
        assertBannerLoads(Robolectric.buildActivity(PuzzleListActivity::class.java, Intent(home, PuzzleListActivity::class.java)).setup().get())
    }

    @Test
    fun gameBannerNativeAdInLeaveAndRestartPopupsAndInterstitialBetweenPuzzles() {
        TestSupport.importBundledPuzzles()
        val game = AdsSupport.startGame(PuzzleCategory.RELAX_MODE)
        // Both ads must have loaded before the popups and the win counting are checked.
        TestSupport.settleUntil { game.interstitialAd != null && game.nativeAd != null }
        assertBannerLoads(game)
        // The native ad counts as shown when its headline view is on screen with some text.
        val nativeAdShown = { game.findViewById<TextView>(R.id.HEADLINE)?.run { isShown && text.isNotBlank() } == true }
        tap(game, R.id.ivRestart, nativeAdShown)
        tap(game, R.id.ivActionClose) { !game.gameLeaveView.isShown }
        // Back opens the leave popup, whose native ad must already be shown, without running the
        // looper.
        game.onBackPressed()
        assertTrue(nativeAdShown())
        tap(game, R.id.ivActionClose) { !game.gameLeaveView.isShown }

        // With n the beginner count, n puzzles pass without an interstitial and the next shows one.
        val ad = game.interstitialAd
        // assertSame proves that the ad was neither shown nor replaced: with a count of 2, two
        // wins keep the same ad and the third gives a new one.
        repeat(RemoteConfigHelper.getPuzzleCountForAd(DisplayLevel.BEGINNER)) {
            AdsSupport.winPuzzle(game)
            assertSame(ad, game.interstitialAd)
        }
        AdsSupport.winPuzzle(game)
        TestSupport.settleUntil { game.interstitialAd != null }
        assertNotSame(ad, game.interstitialAd)
    }

    @Test
    fun eachGameRewardGrantsItsAmount() {
        TestSupport.importBundledPuzzles()
        val game = AdsSupport.startGame(PuzzleCategory.RELAX_MODE)
        val rewardsPopup = { game.findViewById<View>(R.id.clGamePlayRewardsRoot)?.isShown == true }
        // With no hint points, the hint button opens the rewards popup instead of a hint.
        tap(game, R.id.ivHint, rewardsPopup)
        tap(game, R.id.tvWatchAdCTA) { UserHelper.getHintPoints(game) > 0 }
        ShadowLooper.idleMainLooper()
        // The points granted must equal the configured reward exactly, not merely be more than
        // zero.
        assertEquals(RemoteConfigHelper.getGamePlayVideoHintRewardPoints().toInt(), UserHelper.getHintPoints(game))
        tap(game, R.id.ivUndo_move, rewardsPopup)
        tap(game, R.id.tvWatchAdCTA) { UserHelper.getUndoCount(game) > 0 }
        ShadowLooper.idleMainLooper()
        assertEquals(RemoteConfigHelper.getGamePlayVideoUndoRewardPoints().toInt(), UserHelper.getUndoCount(game))
        assertEquals(1, UserHelper.getHintPoints(game))
        game.finish()

        // Timer mode: when the time is up, the ad gives the level's extra time, no more, no less.
        val timed = AdsSupport.startGame(PuzzleCategory.TIMER_MODE)
        val timeUp = { timed.findViewById<View>(R.id.clGamePlayTimeUpPopup)?.isShown == true }
        // Moving looper time one second past the beginner time limit makes the time-up popup
        // appear.
        ShadowLooper.idleMainLooper(RemoteConfigHelper.getBeginnerLevelTime() + 1000, TimeUnit.MILLISECONDS)
        assertTrue(timeUp())
        tap(timed, R.id.tvWatchCTA) { timed.findViewById<View>(R.id.clGamePlayTimeUpPopup) == null }
        // With an extra time of E, the popup is still absent at E − 500 ms and back at E + 500 ms,
        // so the granted time is E to within a second.
        ShadowLooper.idleMainLooper(RemoteConfigHelper.getLevelOneExtraTime() - 500, TimeUnit.MILLISECONDS)
        assertNull(timed.findViewById<View>(R.id.clGamePlayTimeUpPopup))
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertTrue(timeUp())

        // An ad closed before its reward gives no more time, though the one before gave some.
        PuzzleGamePlayActivity::class.java.getDeclaredField("rewardedAd").apply { isAccessible = true }
            .set(timed, ClosedEarlyRewardedAd())
        tap(timed, R.id.tvWatchCTA)
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        // Two more seconds pass and the popup stays, so no extra time was added.
        assertTrue(timeUp())
    }

    @Test
    fun interstitialCountPerLevelComesFromRemoteConfig() {
        val counts = { DisplayLevel.values().map { RemoteConfigHelper.getPuzzleCountForAd(it) } }
        // The default counts, one per DisplayLevel in declaration order.
        assertEquals(listOf(2, 1, 0, 0, 0), counts())
        val file = File.createTempFile("remoteconfig", ".json")
        try {
            // The property points remote config at the temporary file, so fetchConfig reads the
            // list from it, and the counts follow that list in level order.
            System.setProperty("firebase.remoteconfig.file", file.path)
            file.writeText("""{"puzzle_count_for_ad_list": "[4,3,2,1,5]"}""")
            RemoteConfigHelper.fetchConfig()
            assertEquals(listOf(4, 3, 2, 1, 5), counts())
        } finally {
            System.clearProperty("firebase.remoteconfig.file")
            // Clearing the property and fetching again restores the defaults for later tests.
            RemoteConfigHelper.fetchConfig()
            file.delete()
        }
    }
}
