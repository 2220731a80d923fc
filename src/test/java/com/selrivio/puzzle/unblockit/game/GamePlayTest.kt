/*
 * Plays the game screen through the GameKit helpers and checks what it shows and stores. Each test
 * imports the bundled puzzles, picks a mode with select, opens a puzzle and drags blocks by square
 * number, where square = row × 6 + column. Layouts are compared as grid strings against start, the
 * layout six_0001 loads with. The tests cover the first free hint, drag rules, stars and best
 * records, arrows, undo, solver hints, the restart and leave popups, and resume.
 */
package com.selrivio.puzzle.unblockit.game

import android.view.MotionEvent
import android.widget.FrameLayout
import app.data.PrefDao
import app.data.PuzzleDao
import app.user.UserHelper
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.TestSupport
import com.selrivio.puzzle.unblockit.model.GameResult
import com.selrivio.puzzle.unblockit.model.Move
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import puzzle.board.BoardSolver

/** The game screen's jobs in relax and challenge mode. six_0001 is challenge beginner 1 (target 3 moves). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GamePlayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Rows of block ids as grid() prints them, with 0 for an empty square. Retry, restart and a
     * return by arrow must all bring this layout back.
     */
    private val start = "000000/022200/011500/400503/466603/400003"

    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.importBundledPuzzles()
    }

    private fun challenge(): Game {
        select(PuzzleCategory.CHALLANGE_MODE)
        return open("six_0001")
    }

    /**
     * Children of the board view, which are the block views plus any hint markers or outline.
     */
    private fun views(game: Game) = game.findViewById<FrameLayout>(R.id.boardView).childCount

    private fun texts(game: Game, vararg ids: Int) = ids.map { text(game, it) }

    @Test
    fun newUserFirstGameShowsBoardRunsFreeHintAndRelaxWinMovesOn() {
        select(PuzzleCategory.RELAX_MODE, newUser = true)
        val game = open()
        // Waits for the free hint's replay to start before checking its markers.
        TestSupport.settleUntil { game.board.isReplaying() }
        assertEquals("333004/000024/110024/000000/000000/000000", grid(game))
        assertFalse(game.findViewById<FrameLayout>(R.id.boardContainer).getChildAt(0).willNotDraw())
        assertEquals(R.drawable.prisoner_block, shadowOf(game.board.getPrisonerView()!!.background).createdFromResId)
        assertEquals(listOf("Beginner", "1", "0"), texts(game, R.id.tvplayer_type, R.id.tvpuzzle_counter, R.id.tvMoves_counter))
        assertFalse(shown(game, R.id.tvBest_Moves))
        // the free hint: the two markers over four blocks, and no point spent
        assertEquals(6, views(game))
        assertTrue(PrefDao.getBoolean(app, "PREF_IS_FIRST_GAME_HINT_SHOWN"))
        assertEquals(0, UserHelper.getHintPoints(game))

        // The win: block 2 goes up from square 16 and block 4 down from 11. The prisoner then
        // moves four to the right from squares 12 and 13, ending on 16 and 17.
        drag(game, 16, 0f, -1f)
        drag(game, 11, 0f, 3f)
        drag(game, 12, 4f, 0f)
        assertEquals(GameResult.WON, game.board.getResult())
        assertTrue(shown(game, R.id.congAnimView))
        // Once the win animation is over, the next puzzle is loaded, so the counter goes to 2 and
        // the moves reset.
        idle(2500)
        assertEquals(listOf("2", "0"), texts(game, R.id.tvpuzzle_counter, R.id.tvMoves_counter))
        assertFalse(shown(game, R.id.congAnimView))
    }

    @Test
    fun dragFollowsOwnAxisStopsAtBlocksAndEdgesSnapsAndCountsOneMove() {
        val game = challenge()
        assertEquals(listOf("Beginner", "1", "0/3"), texts(game, R.id.tvplayer_type, R.id.tvpuzzle_counter, R.id.tvBest_Moves))
        drag(game, 13, 0f, 1f)      // the prisoner across its axis
        drag(game, 8, -0.3f, 0f)    // released short of the next square's middle
        assertEquals(start, grid(game))
        assertEquals("0", text(game, R.id.tvMoves_counter))
        // Block 2 leaves square 9, which frees block 5's way up below.
        drag(game, 7, -3f, 0f)      // to the left edge, one square
        assertEquals("1", text(game, R.id.tvMoves_counter))

        // block 5 follows the finger up its column, no further than the top edge, and snaps there
        val sq = game.board.getSquare(15)
        val view = sq.blockView!!
        touch(game, MotionEvent.ACTION_DOWN, 15)
        touch(game, MotionEvent.ACTION_MOVE, 15, 0.5f, -0.4f)
        // The sideways half square is ignored, while the upward 0.4 square is followed exactly,
        // 0.4 × size pixels.
        assertEquals(sq.x, view.x, 0.01f)
        assertEquals(sq.y - 0.4f * size(game), view.y, 0.01f)
        // Four squares up would pass the edge, so the view stops on square 3's row, two squares
        // up.
        touch(game, MotionEvent.ACTION_MOVE, 15, 0f, -4f)
        assertEquals(game.board.getSquare(3).y, view.y)
        touch(game, MotionEvent.ACTION_UP, 15, 0f, -4f)
        TestSupport.settleUntil { game.board.isTouchEnabled() }
        assertEquals(game.board.getSquare(3).y, game.board.getSquare(3).blockView!!.y)
        drag(game, 18, 0f, -3f)     // block 4 up one row, stopped by block 2
        assertEquals("000500/222500/411000/400003/466603/000003", grid(game))
        // Three moves were counted, by blocks 2, 5 and 4; the clamped drag counts like the others.
        assertEquals("3", text(game, R.id.tvMoves_counter))
    }

    @Test
    fun challengeWinShowsStarsRecordsBestAndOffersRetryAndNext() {
        val game = challenge()
        // 4 moves give 2 stars (4 < 1.5 x 3), 5 give 1, 3 give 3; the best record keeps the fewest
        for ((moves, stars, best) in listOf(Triple(4, 2, 4), Triple(5, 1, 4), Triple(3, 3, 3))) {
            // Block 6 goes right and back, adding two moves that cancel out, which makes five.
            if (moves == 5) { drag(game, 25, 1f, 0f); drag(game, 26, -1f, 0f) }
            drag(game, 7, -1f, 0f)
            drag(game, 15, 0f, -2f)
            // Moving the prisoner in two steps, 1 then 2 squares, makes four moves. The three-move
            // win slides it from 13 and 14 straight to 16 and 17.
            if (moves == 4) {
                drag(game, 13, 1f, 0f)
                assertEquals(GameResult.IN_PROCESS, game.board.getResult())
                drag(game, 14, 2f, 0f)
            } else drag(game, 13, 3f, 0f)
            assertEquals(GameResult.WON, game.board.getResult())
            idle(3000)
            assertEquals(listOf("You won!", "Next"), texts(game, R.id.tvResultText, R.id.tvNextCTA))
            assertEquals(stars, stars(game))
            assertEquals(best, PuzzleDao.getUserPuzzleData("six_0001").bestMoveRecord)
            if (moves == 3) break
            // Retry reloads the same puzzle at its start layout and shows the best record against
            // the target.
            tap(game, R.id.tvRetryCTA)
            assertEquals(start, grid(game))
            assertEquals("$best/3", text(game, R.id.tvBest_Moves))
            assertFalse(shown(game, R.id.congAnimView))
        }
        assertEquals(3, PuzzleDao.getUserPuzzleData("six_0001").winCount)
        tap(game, R.id.tvNextCTA)
        assertEquals("2", text(game, R.id.tvpuzzle_counter))
        assertFalse(shown(game, R.id.congAnimView) || shown(game, R.id.popupView))
    }

    @Test
    fun arrowsLoadNeighbouringPuzzlesOfLevelAndMode() {
        val game = challenge()
        // The first puzzle of the level has no left arrow.
        assertFalse(shown(game, R.id.ivLeft_Arrow))
        drag(game, 7, -1f, 0f)
        // The move made before the arrow is not carried over: the next puzzle opens at zero moves,
        // and going back shows six_0001 at its start layout.
        tap(game, R.id.ivRight_Arrow)
        assertEquals(listOf("2", "0"), texts(game, R.id.tvpuzzle_counter, R.id.tvMoves_counter))
        assertEquals("six_0016", game.board.getPuzzle().id)
        tap(game, R.id.ivLeft_Arrow)
        assertEquals("six_0001", game.board.getPuzzle().id)
        assertEquals(start, grid(game))
    }

    @Test
    fun undoTakesBackLastMoveAndSpendsPoint() {
        UserHelper.addUndoPoints(app, 1)
        val game = challenge()
        drag(game, 7, -1f, 0f)
        val afterFirst = grid(game)
        drag(game, 15, 0f, -2f)
        tap(game, R.id.ivUndo_move)
        assertEquals(afterFirst, grid(game))
        // The move counter drops back to one and the shown undo count to zero, because the one
        // point was spent.
        assertEquals(listOf("1", "0"), texts(game, R.id.tvMoves_counter, R.id.tvUndo_count))
        assertEquals(0, UserHelper.getUndoCount(game))
    }

    @Test
    fun hintSolvesFromCurrentPositionSpendsPointShowsMarkersAndStops() {
        UserHelper.addHintPoints(app, 1)
        val game = challenge()
        drag(game, 25, 1f, 0f)
        drag(game, 7, -1f, 0f)
        // The solver is given the two moves already played, each Move as from square, to square
        // and block id, so its steps start from the current position.
        val hint = BoardSolver(game.board.getPuzzle(), arrayListOf(Move(25, 26, 6), Move(7, 6, 2))).solve()
        tap(game, R.id.ivHint)
        TestSupport.settleUntil { game.board.isReplaying() }
        assertEquals(0, UserHelper.getHintPoints(game))
        // markers over the six blocks, the blinking outline on the first step's target square
        assertEquals(8, views(game))
        // Child 6 is the first view after the six blocks, which is the outline placed on the first
        // step's target square.
        val outline = game.findViewById<FrameLayout>(R.id.boardView).getChildAt(6)
        val target = game.board.getSquare(hint[0].toSquare)
        assertEquals(listOf(target.x, target.y), listOf(outline.x, outline.y))
        // A second tap stops the replay and removes the markers, leaving the six block views.
        tap(game, R.id.ivHint)
        assertFalse(game.board.isReplaying())
        assertEquals(6, views(game))

        // the solver's way on from this position wins, each step a legal slide
        for (move in hint) {
            val from = game.board.getSquare(move.fromSquare)
            val to = game.board.getSquare(move.toSquare)
            // The pixel gap between the two squares divided by the square size gives the drag in
            // squares.
            drag(game, move.fromSquare, (to.x - from.x) / size(game), (to.y - from.y) / size(game))
        }
        assertEquals(GameResult.WON, game.board.getResult())
        // The count is the two moves made before the hint plus one per hint step.
        assertEquals((2 + hint.size).toString(), text(game, R.id.tvMoves_counter))
    }

    @Test
    fun hintAfterThePrisonerHasMovedStillHoldsItsExit() {
        // six_0011 after eleven moves, the prisoner (block 1) among them
        val moves = listOf(Move(20, 22, 5), Move(22, 20, 5), Move(6, 7, 2), Move(20, 18, 5), Move(18, 22, 5), Move(3, 15, 4),
            Move(12, 13, 1), Move(13, 12, 1), Move(15, 21, 4), Move(7, 9, 2), Move(12, 14, 1))
        val hint = BoardSolver(PuzzleDao.getPuzzle("six_0011"), ArrayList(moves)).solve()
        assertTrue(hint.any { it.blockId == 1 && it.toSquare == 16 })
    }

    @Test
    fun restartAndLeavePopupsThenResumeReopensAsLeft() {
        val game = challenge()
        drag(game, 7, -1f, 0f)
        tap(game, R.id.ivRestart)
        // Restart first asks. Closing the popup keeps the game and its one move, and its quit
        // button restarts the puzzle.
        assertEquals(game.getString(R.string.message_restart), text(game, R.id.tvActionMsg))
        tap(game, R.id.ivActionClose)
        assertEquals("1", text(game, R.id.tvMoves_counter))
        tap(game, R.id.ivRestart)
        tap(game, R.id.tvQuitCTA)
        assertEquals(start, grid(game))
        assertEquals("0", text(game, R.id.tvMoves_counter))

        drag(game, 7, -1f, 0f)
        drag(game, 15, 0f, -2f)
        val left = grid(game)
        // Back opens the leave popup instead of closing the screen; only the popup's quit button
        // finishes it.
        game.onBackPressed()
        idle(1000)
        assertEquals(game.getString(R.string.message_back_press), text(game, R.id.tvActionMsg))
        tap(game, R.id.ivActionClose)
        assertFalse(game.isFinishing)
        game.onBackPressed()
        idle(1000)
        tap(game, R.id.tvQuitCTA)
        assertTrue(game.isFinishing)

        // Resume reopens the left puzzle with its layout and both moves.
        val resumed = open(resume = true)
        assertEquals(listOf("six_0001", left, "2"), listOf(resumed.board.getPuzzle().id, grid(resumed), text(resumed, R.id.tvMoves_counter)))
    }
}
