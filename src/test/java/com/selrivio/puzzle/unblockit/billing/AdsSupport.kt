/*
 * Helpers for the billing and ad tests: they store a purchase row, tap views and wait for their
 * animations, and open and win a beginner puzzle, each running the main looper through
 * TestSupport.settleUntil so background work finishes before the caller checks. For example,
 * storePurchase(1, 10) writes order id "GPA.remove_ads.1", acknowledged, with 10 units and no
 * pending sync.
 */
package com.selrivio.puzzle.unblockit.billing

import android.app.Activity
import android.content.Intent
import android.view.View
import app.data.PrefDao
import app.data.PuzzleDao
import app.data.UserDao
import board.GameBoard2
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.model.UserPurchase
import com.selrivio.puzzle.unblockit.view.activity.PuzzleGamePlayActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object AdsSupport {

    /** What a completed purchase leaves in the user_purchase table. */
    fun storePurchase(state: Int, units: Long, sku: String = "remove_ads") =
        UserDao.insertPurchase(null, UserPurchase(sku, "GPA.$sku.$state", null, "token", 1L, state, state == 1, false, units, false))

    /** Taps a view as a user does; runs the app until its bounce is over and the condition holds. */
    fun tap(activity: Activity, id: Int, until: () -> Boolean = { true }) {
        val view = activity.findViewById<View>(id)
        view.performClick()
        // The wait holds while the view's animation is still running: a null animation or an ended
        // one passes, and then until must hold too; the default until asks for nothing more.
        TestSupport.settleUntil { view.animation?.hasEnded() != false && until() }
    }

    fun visibility(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility
    /** Opens a beginner puzzle of the category, as the puzzle list does, once it has been drawn. */
    fun startGame(category: PuzzleCategory): PuzzleGamePlayActivity {
        val app = RuntimeEnvironment.getApplication()
        // The first-game hint is marked as shown before the game opens.
        PrefDao.putBoolean(app, "PREF_IS_FIRST_GAME_HINT_SHOWN", true)
        PuzzleCategory.setSelectedCategory(category)
        // The first beginner puzzle of the category is opened; this list is empty unless the
        // bundled puzzles were imported first.
        val id = PuzzleDao.getPuzzlesByLevel(DisplayLevel.BEGINNER, category)[0].id
        val intent = Intent(app, PuzzleGamePlayActivity::class.java).putExtra(PuzzleGamePlayActivity.PUZZLE_ID_EXTRA, id)
        val game = Robolectric.buildActivity(PuzzleGamePlayActivity::class.java, intent).setup().get()
        // The board is set some time after setup, so the helper waits for it before returning.
        TestSupport.settleUntil { game.gameBoard != null }
        return game
    }

    /** Slides the blocks along the puzzle's stored solution, then waits for the next puzzle. */
    fun winPuzzle(game: PuzzleGamePlayActivity) {
        val board = game.gameBoard as GameBoard2
        val id = board.getPuzzle().id
        for (move in board.getPuzzle().solution!!) {
            // Each move waits until the move count rises past its value from before the move, so
            // the next move starts from a settled board.
            val moves = board.getMoveCount()
            board.moveBlock(board.getBlockById(move.blockId)!!, move.fromSquare, move.toSquare)
            TestSupport.settleUntil { board.getMoveCount() > moves }
        }
        // A new puzzle id shows that the win was handled and the next puzzle has loaded.
        TestSupport.settleUntil { board.getPuzzle().id != id }
    }
}
