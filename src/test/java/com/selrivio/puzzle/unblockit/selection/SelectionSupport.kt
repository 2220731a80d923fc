/*
 * Helpers shared by the selection tests. record() writes a puzzle result to PuzzleDao as the game
 * does, so the screens count it as a real win or loss. tapAndFollow() clicks and waits for the
 * launch intent. levelCard() and litStars() read the level cards of DifficultySelectionActivity
 * and the star slots of a puzzle card. puzzles() returns the DAO's list for a level and mode,
 * which the tests take as play order.
 */
package com.selrivio.puzzle.unblockit.selection

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import app.data.PuzzleDao
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.Puzzle
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.model.UserPuzzleData
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the selection tests: wins recorded as the game records them, taps, level cards. */
object SelectionSupport {

    /**
     * Index 0 is the first puzzle of the level, as the cards show it.
     */
    fun puzzles(level: DisplayLevel, mode: PuzzleCategory): List<Puzzle> = PuzzleDao.getPuzzlesByLevel(level, mode)

    /** Stores the player's record on a puzzle the way GameBoard2.recordResult does. */
    fun record(puzzle: Puzzle, best: Int, wins: Int = 1) {
        // With no wins the record gets one loss, so a lost-only puzzle exists yet counts as
        // unsolved.
        val data = UserPuzzleData.Builder().id(puzzle.id).winCount(wins).loseCount(if (wins == 0) 1 else 0)
            .bestMoveRecord(best).lastModificationTime(System.currentTimeMillis()).build()
        // Marked as waiting for sync.
        data.setUpSyncPending(true)
        PuzzleDao.insertUserPuzzleData(null, data)
    }

    /** Taps a view and returns the intent of the activity the app then starts (after the bounce). */
    fun tapAndFollow(view: View): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        view.performClick()
        // The peek waits without using the intent up. The following nextStartedActivity then takes
        // it off the queue.
        TestSupport.settleUntil { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity
    }

    /** The level card of this level on DifficultySelectionActivity. */
    fun levelCard(activity: Activity, level: DisplayLevel): View {
        // single() throws unless exactly one card carries the level's description as its tag.
        return activity.findViewById<LinearLayout>(R.id.llDifficulty).children.single { it.tag == level.description() }
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /** Lit stars a puzzle card shows: per slot, the topmost visible star (drawing order) is the lit drawable. */
    fun litStars(card: View): Int {
        // A hidden star group means no stars, whatever the slots hold.
        if (card.findViewById<View>(R.id.cl_stars).visibility != View.VISIBLE) return 0
        // Two drawables from the same resource share a constant state, so comparing it tells
        // whether a slot shows the lit image.
        val lit = card.context.getDrawable(R.drawable.star_focus)!!.constantState
        return listOf(R.id.star_1 to R.id.star_01, R.id.star_2 to R.id.star_02, R.id.star_3 to R.id.star_03).count { (a, b) ->
            val top = listOf(a, b).map { card.findViewById<ImageView>(it) }
                .filter { it.visibility == View.VISIBLE }.sortedBy { it.z }.lastOrNull()
            top?.drawable?.constantState == lit
        }
    }
}
