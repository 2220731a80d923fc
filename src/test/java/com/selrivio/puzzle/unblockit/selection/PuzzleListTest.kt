/*
 * Robolectric tests of PuzzleListActivity opened with the same extras
 * DifficultySelectionActivity's Start uses, with the mode also stored as the current selection.
 * Results are recorded through SelectionSupport before the list opens, or between a stop and a
 * restart to act as a game played in between. Cards are read by scrolling to each one and taking
 * its bound view holder. The tests cover titles, targets and best moves, the opened puzzle, star
 * counts at their thresholds, the starting scroll position and the refresh after a win.
 */
package com.selrivio.puzzle.unblockit.selection

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.PuzzleDao
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.DisplayLevel.*
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.model.PuzzleCategory.RELAX_MODE as RELAX
import com.selrivio.puzzle.unblockit.model.PuzzleCategory.CHALLANGE_MODE as CHALLENGE
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.litStars
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.puzzles
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.record
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.tapAndFollow
import com.selrivio.puzzle.unblockit.selection.SelectionSupport.text
import com.selrivio.puzzle.unblockit.view.activity.PuzzleGamePlayActivity
import com.selrivio.puzzle.unblockit.view.activity.PuzzleListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * PuzzleListActivity opened with the intent DifficultySelectionActivity's Start builds; the mode
 * is the stored selection, as there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PuzzleListTest {

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.importBundledPuzzles()
    }

    private fun open(level: DisplayLevel, mode: PuzzleCategory): ActivityController<PuzzleListActivity> {
        // The list reads the stored mode as well as the extra, so both are set.
        PuzzleCategory.setSelectedCategory(mode)
        val intent = Intent(RuntimeEnvironment.getApplication(), PuzzleListActivity::class.java)
            .putExtra(PuzzleListActivity.displayLevelExtraKey, level.id())
            .putExtra(PuzzleListActivity.categoryExtraKey, mode.id())
        return Robolectric.buildActivity(PuzzleListActivity::class.java, intent).setup()
    }

    private fun card(list: PuzzleListActivity, position: Int): View {
        val rv = list.findViewById<RecyclerView>(R.id.rvPuzzles)
        // Off-screen positions have no view holder; scrolling and idling binds one, so the !!
        // holds.
        rv.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun gridShowsPuzzlesInPlayOrderWithTargetsAndOpensTappedOne() {
        val puzzles = puzzles(EASY, CHALLENGE)
        record(puzzles[1], puzzles[1].moveCount + 2)
        val list = open(EASY, CHALLENGE).get()
        for ((i, puzzle) in puzzles.withIndex()) {
            val card = card(list, i)
            // Titles count from 1, the target column shows the puzzle's move count, and the best
            // column stays empty except on the one puzzle with a record.
            assertEquals("Puzzle ${i + 1}", text(card, R.id.tv_title))
            assertEquals(puzzle.moveCount.toString(), text(card, R.id.tv_stats2Value))
            assertEquals(if (i == 1) "${puzzle.moveCount + 2}" else "", text(card, R.id.tv_statsValue))
            assertNotNull(card.findViewById<ImageView>(R.id.iv_puzzle).drawable)
        }
        val intent = tapAndFollow(card(list, 4).findViewById(R.id.cv_puzzle))
        assertEquals(PuzzleGamePlayActivity::class.java.name, intent.component!!.className)
        val id = intent.getStringExtra(PuzzleGamePlayActivity.PUZZLE_ID_EXTRA)!!
        // the fifth card is the game's fifth puzzle of the level
        assertEquals(5, PuzzleDao.getPuzzleDisplayData(PuzzleDao.getPuzzle(id)).puzzleNum)
    }

    @Test
    fun starsFollowBestMovesAgainstTargetInChallengeOnly() {
        // best <= target 3, best < 1.5 x target 2, else 1; each case at its boundary
        for (mode in listOf(CHALLENGE, RELAX)) {
            val all = puzzles(MEDIUM, mode)
            // With an odd target above 1, for example 7, 1.5 x 7 = 10.5. The two-star best is then
            // (21 - 1) / 2 = 10, under 10.5 yet over 7. A target of 1 would give a best of 1,
            // which equals the target and earns three stars.
            val two = all.first { it.moveCount % 2 == 1 && it.moveCount > 1 } // 1.5 x target not whole
            val (three, one, lost) = all.filter { it != two }.take(3)
            record(three, three.moveCount)
            record(two, (3 * two.moveCount - 1) / 2)
            // For target 7 this gives 11, just over 10.5. For an even target such as 6 it gives 9,
            // equal to 1.5 x 6 and so not under it, which still earns one star.
            record(one, (3 * one.moveCount + 1) / 2)
            record(lost, 0, wins = 0)
            val list = open(MEDIUM, mode).get()
            val stars = listOf(three, two, one, lost).map { litStars(card(list, all.indexOf(it))) }
            val challenge = mode == CHALLENGE
            // Relax gives three stars to any win, and a lost-only puzzle gets none in either mode.
            assertEquals(if (challenge) listOf(3, 2, 1, 0) else listOf(3, 3, 3, 0), stars)
            val shown = card(list, 0).findViewById<View>(R.id.tv_stats2Value).visibility
            // The target column is hidden in relax.
            assertEquals(if (challenge) View.VISIBLE else View.GONE, shown)
        }
    }

    @Test
    fun opensAtFirstUnsolvedPuzzle() {
        val puzzles = puzzles(BEGINNER, CHALLENGE)
        // the fourth is lost only, so still unsolved; the others up to the ninth are won
        puzzles.take(9).forEachIndexed { i, p -> if (i == 3) record(p, 0, wins = 0) else record(p, p.moveCount) }
        val rv = open(BEGINNER, CHALLENGE).get().findViewById<RecyclerView>(R.id.rvPuzzles)
        val grid = rv.layoutManager as GridLayoutManager
        // The list scrolls to that puzzle after opening, so the test waits until scrolling has
        // started and stopped.
        TestSupport.settleUntil { grid.findFirstVisibleItemPosition() > 0 && rv.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        assertEquals(3, grid.findFirstCompletelyVisibleItemPosition())
    }

    @Test
    fun comingBackAfterWinShowsNewStars() {
        val puzzle = puzzles(HARD, CHALLENGE)[0]
        val controller = open(HARD, CHALLENGE)
        val list = controller.get()
        assertEquals(0, litStars(card(list, 0)))
        // Starts the game from the card, then stops the list and records a win as if the game were
        // played.
        tapAndFollow(card(list, 0).findViewById(R.id.cv_puzzle))
        controller.pause().stop()
        record(puzzle, puzzle.moveCount)
        // Restarting shows the new three stars and best move count without reopening the list.
        controller.restart().resume()
        assertEquals(3, litStars(card(list, 0)))
        assertEquals(puzzle.moveCount.toString(), text(card(list, 0), R.id.tv_statsValue))
    }
}
