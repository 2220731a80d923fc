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

/**
 * Contract for one puzzle board: moves, undo, timing, results and saving, plus the view to show.
 */
interface GameBoard {
    fun loadPuzzle(puzzle: Puzzle)
    fun reset()
    fun drag(x: Float, y: Float, squareIndex: Int, addToStack: Boolean)
    fun isSolved(): Boolean
    fun addMove(newMove: Move)
    fun getLastMove(): Move?
    fun undo()
    fun getView(): View?
    fun indexAt(x: Float, y: Float): Int
    fun getLevelName(): String?
    fun saveGame(context: Context, isAppExit: Boolean, time: Long)
    fun getMoveCount2(): Int
    fun getElapsedSeconds(): Int
    fun getResult(): GameResult
    fun getCategory(): PuzzleCategory
    fun getDisplayLevel(): DisplayLevel
    fun hasHint(): Boolean
    fun getTimerText(): String?
    fun getStars(): Int
    fun isRunning(): Boolean
    fun pause()
    fun isPaused(): Boolean

    /**
     * Callers get boards through create instead of naming an implementation.
     */
    companion object GameBoardFactory {

        fun create(
            activity: Activity,
            rootView: ViewGroup,
            puzzle: Puzzle,
            gameModel: PausedGame?

        ): GameBoard {

            // Always a GameBoard2; gameModel is passed on as is and may be null.
            return GameBoard2(activity, rootView, puzzle, gameModel)
        }
    }
}
