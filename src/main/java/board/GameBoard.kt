/*
 * Defines the operations the game screen performs on a puzzle board: loading a puzzle, dragging
 * pieces, hints, undoing moves, saving and replay state, and reading the result, rating and puzzle
 * details. Callers get an instance through the companion's create method, which builds a
 * GameBoard2 from the activity, root view, puzzle and optional paused game.
 */
package board

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.GameResult
import com.selrivio.puzzle.unblockit.model.Move
import com.selrivio.puzzle.unblockit.model.PausedGame
import com.selrivio.puzzle.unblockit.model.Puzzle
import com.selrivio.puzzle.unblockit.model.PuzzleCategory

interface GameBoard {
    fun loadPuzzle(puzzle: Puzzle)
    fun startHint()
    fun drag(dragX: Float, dragY: Float, dragIndex: Int, endOfDrag: Boolean)
    fun isBusy(): Boolean
    fun revertMove(move: Move)
    fun getLastMove(): Move?
    fun stopHint()
    fun getPrisonerView(): View?
    fun indexAt(x: Float, y: Float): Int
    fun getPreviousPuzzleId(): String?
    fun saveGame(context: Context, restart: Boolean, remainingTime: Long)
    fun getRatingStars(): Int
    fun getMoveCount(): Int
    fun getResult(): GameResult
    fun getCategory(): PuzzleCategory
    fun getDisplayLevel(): DisplayLevel
    fun isTouchEnabled(): Boolean
    fun getNextPuzzleId(): String?
    fun getPuzzleNumber(): Int
    fun isReplaying(): Boolean
    fun showHintMarkers()
    fun canUndo(): Boolean

    /**
     * Because the companion is named, create can be called as GameBoard.create or as
     * GameBoard.GameBoardFactory.create.
     */
    companion object GameBoardFactory {

        fun create(
            activity: Activity,
            rootView: ViewGroup,
            puzzle: Puzzle,
            pausedGame: PausedGame?

        ): GameBoard {

            // Always a GameBoard2; pausedGame is passed on as is and may be null.
            return GameBoard2(activity, rootView, puzzle, pausedGame)
        }
    }
}
