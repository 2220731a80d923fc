/*
 * Checks that a stored remove-ads purchase hides the ad views, leaves no interstitial, and lets
 * undo and hint work without points, both on the game screen and on Home. Each test clears the
 * database singleton first.
 */
package com.selrivio.puzzle.unblockit.billing

import android.view.View
import board.GameBoard2
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.billing.AdsSupport.storePurchase
import com.selrivio.puzzle.unblockit.billing.AdsSupport.tap
import com.selrivio.puzzle.unblockit.billing.AdsSupport.visibility
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.view.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdFreeTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun storedRemoveAdsPurchaseTakesAwayAdsAndPointPrompts() {
        TestSupport.importBundledPuzzles()
        // A row with purchase state 2 and no units is stored before the game opens, and it already
        // counts as removing ads.
        storePurchase(state = 2, units = 0)
        val game = AdsSupport.startGame(PuzzleCategory.RELAX_MODE)
        assertEquals(View.GONE, visibility(game, R.id.adView))
        assertEquals(View.GONE, game.gameLeaveView.findViewById<View>(R.id.nativeAdView).visibility)
        // No interstitial is kept at all, rather than one that is loaded and left unshown.
        assertNull(game.interstitialAd)
        // No undo or hint points left, yet neither asks for any: a move is undone, the hint runs.
        val board = game.gameBoard as GameBoard2
        val move = board.getPuzzle().solution!![0]
        // The first step of the stored solution is played so that there is a move to undo.
        board.moveBlock(board.getBlockById(move.blockId)!!, move.fromSquare, move.toSquare)
        TestSupport.settleUntil { board.getMoveCount() == 1 }
        tap(game, R.id.ivUndo_move) { board.getMoveCount() == 0 }
        tap(game, R.id.ivHint) { board.isReplaying() }
        // findViewById gives null because the rewards popup was never added to the view tree.
        assertNull(game.findViewById<View>(R.id.clGamePlayRewardsRoot))
        game.finish()

        // Bought: Home, opened and opened again, shows no ad entries.
        storePurchase(state = 1, units = 10)
        // Home is built twice, each time after the previous one is destroyed, and the ad views
        // must be gone both times.
        repeat(2) {
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
            ShadowLooper.idleMainLooper() // the purchase sync and the rewarded ad answer at once
            for (id in listOf(R.id.adView, R.id.ivShop, R.id.clWatchAd, R.id.tvWatchAd)) assertEquals(View.GONE, visibility(home.get(), id))
            home.pause().stop().destroy()
        }
    }
}
