/*
 * Runs one 6×6 sliding-block puzzle on screen: it lays out 36 squares in row-major order (index =
 * row × 6 + column), puts each block's view on its anchor square, marks the other squares the
 * block covers, and turns touch drags into moves. A touch goes through indexAt to find the block's
 * anchor, then drag to follow the finger and choose a target, then moveBlock to animate, then
 * commitMove to update the squares, the move history and the result; revertMove runs the same
 * steps backwards. The game is won when the prisoner block reaches square 17, the right end of row
 * 2. Hints come from a solver that startHint runs off the main thread; while replaying, only the
 * hinted block can be picked, and hintIndex and replayPosition follow each move and undo. The
 * touchEnabled, busy and boardVersion flags gate input during animations, solving and fades, and
 * saveGame and loadPuzzle store progress through PrefDao.
 */
package board

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.data.PrefDao
import app.data.PuzzleDao
import app.media.ErrorLogger
import app.media.ExecutorProvider
import app.media.SoundManager
import com.selrivio.puzzle.unblockit.R
import com.selrivio.puzzle.unblockit.model.Block
import com.selrivio.puzzle.unblockit.model.BlockType
import com.selrivio.puzzle.unblockit.model.BoardType
import com.selrivio.puzzle.unblockit.model.DirectionType
import com.selrivio.puzzle.unblockit.model.DisplayLevel
import com.selrivio.puzzle.unblockit.model.GameResult
import com.selrivio.puzzle.unblockit.model.Level
import com.selrivio.puzzle.unblockit.model.Move
import com.selrivio.puzzle.unblockit.model.PausedGame
import com.selrivio.puzzle.unblockit.model.Puzzle
import com.selrivio.puzzle.unblockit.model.PuzzleCategory
import com.selrivio.puzzle.unblockit.model.SoundType
import com.selrivio.puzzle.unblockit.model.Square
import com.selrivio.puzzle.unblockit.view.activity.BaseGamePlayActivity
import com.selrivio.puzzle.unblockit.view.activity.PuzzleGamePlayActivity
import puzzle.board.BoardSolver
import remoteconfig.RemoteConfigHelper
import kotlin.math.absoluteValue

/**
 * squareSize and the grid origin come from boardView's width and height at construction, so
 * rootView must already be measured by then. A non-null game restores its block positions and move
 * history only when it has as many blocks as the puzzle; otherwise the puzzle starts fresh and a
 * new paused game is saved over it.
 */
class GameBoard2(private val activity: Activity,
                  rootView: ViewGroup,
                  private var puzzle: Puzzle,
                  game: PausedGame?) : GameBoard {

    /**
     * True while a hint solution is being followed. startHint sets it when the solver returns
     * moves, and stopHint and loadPuzzle clear it.
     */
    private var replaying = false
    /**
     * True from startHint until the solver's result is back on the main thread; indexAt refuses
     * every touch while it is set.
     */
    private var busy = false
    /**
     * Kept equal to moveHistory.size by init, commitMove, revertMove and loadPuzzle.
     */
    private var moveCount = 0
    private var puzzleNumber = 0
    private var nextPuzzleId: String? = null
    private var previousPuzzleId: String? = null

    /**
     * Holds the prisoner view that createBlockView built last; every committed or undone move
     * builds a new view, so this follows the newest one.
     */
    private var prisonerView: View? = null

    private val boardView = rootView.findViewById<FrameLayout>(R.id.boardView)
    /**
     * Cleared by moveBlock, revertMove and loadPuzzle, and set again when a move is committed, an
     * undo animation ends, a drop lands on the start square or the fade-in finishes.
     */
    private var touchEnabled = false
    /**
     * Makes recordResult count a finished game once; loadPuzzle clears it for the next puzzle.
     */
    private var resultRecorded = false
    /**
     * Stays -1 until a block of type PRISONER is found; if a puzzle lists several, the last one
     * seen wins.
     */
    private var prisonerBlockId = -1
    /**
     * The solver's move list; hintIndex is the step whose markers are shown, and showHintMarkers
     * expects it to be below the list's size.
     */
    private var hintMoves: List<Move>? = null
    private var hintIndex = 0
    /**
     * Net count of moves since the hint replay began: commitMove adds one, revertMove takes one
     * away, and reaching -1 ends the hint.
     */
    private var replayPosition = 0

    /**
     * Marker views added by showHintMarkers; clearHintViews removes them from boardView and nulls
     * both fields.
     */
    private var hintFromView: View? = null
    private var hintToView: View? = null
    /**
     * loadPuzzle raises this before each fade-in, so a listener from an earlier fade sees an old
     * version and does not re-enable touch.
     */
    private var boardVersion = 1
    // The selected level's time limit: the time a freshly loaded puzzle is saved with.
    private val levelTime get() = PuzzleGamePlayActivity.levelTime()
    /**
     * Written by saveGame when it stores the next puzzle, from the remote-config time of the
     * selected level.
     */
    private var timeLimit = 0L

    /**
     * blockId 0 marks an empty square and a positive id marks a block. Every square a block covers
     * carries its id, but only the anchor (its leftmost or topmost square) holds the block's view.
     */
    private var squares: Array<Square> = emptyArray()
    /**
     * Replaced with a new map on each loadPuzzle, and filled from the puzzle's block list.
     */
    private var blocksById = HashMap<Int, Block>()
    private var result: GameResult = GameResult.IN_PROCESS
    /**
     * Ordered oldest first. Undo removes from the end, the solver starts from it, and saveGame
     * stores it with the paused game.
     */
    private var moveHistory = ArrayList<Move>()

    /**
     * Returns null for an id that is not on the current puzzle.
     */
    fun getBlockById(id: Int): Block? = blocksById[id]

    /**
     * Initialized before init runs, because properties are set in declaration order, and computed
     * the same way as init's local value. Example: a 720×1000 board with 8 margin and 16 padding
     * leaves 672×952, giving min(112, 158.7) = 112.
     */
    private val squareSize: Float = run {
        val margin = activity.resources.getDimension(R.dimen.padding_3)
        val boardPadding = activity.resources.getDimension(R.dimen.padding_6)
        val availableWidth = boardView.width - (margin * 2) - (boardPadding * 2)
        val availableHeight = boardView.height - (margin * 2) - (boardPadding * 2)
        computeSquareSize(availableWidth, availableHeight)
    }

    /**
     * Builds a new view on every call. Each prisoner view replaces prisonerView, so getPrisonerView
     * returns the one made last. blockSize must be non-null for every block that is not the
     * prisoner.
     */
    private fun createBlockView(block: Block): View {
        val blockView: View
        if (block.blockType == BlockType.PRISONER) {
            // In timer mode the prisoner uses a layout with a countdown text view, filled here
            // with the default timer text.
            if (PuzzleCategory.selectedCategory() == PuzzleCategory.TIMER_MODE) {
                blockView = activity.layoutInflater.inflate(R.layout.prisoner_block_view, boardView, false)
                val timerView: TextView = blockView.findViewById(R.id.tvBoardTimer)
                timerView.text = getDefaultTimerText()
                blockView.background = activity.resources.getDrawable(R.drawable.prisoner_block_timer)
                prisonerView = blockView
            } else {
                blockView = activity.layoutInflater.inflate(R.layout.block_view, boardView, false)
                blockView.background = activity.resources.getDrawable(R.drawable.prisoner_block)
                prisonerView = blockView
            }
        } else {
            blockView = activity.layoutInflater.inflate(R.layout.block_view, boardView, false)
            // Every other block's background image is chosen by its size, which is why blockSize
            // must be set.
            blockView.background = activity.resources.getDrawable(block.blockSize!!.blockImg())
        }

        return blockView
    }

    fun getDefaultTimerText(): String {
        return PuzzleGamePlayActivity.defaultTimerText()
    }

    /**
     * Square i sits at (topLeft.x + (i % 6)·size, topLeft.y + (i / 6)·size). Example: i = 14 is
     * row 2, column 2, so with size 112 it sits 224 right of and 224 below topLeft. The
     * placeholder squares from the Array constructor are all overwritten.
     */
    private fun createSquares(topLeft: Square, squareSize: Float): Array<Square> {
        val squares = Array(36) { Square(0F, 0F) }

        // Row 0
        squares[0] = Square(x = topLeft.x, y = topLeft.y)
        squares[1] = Square(x = topLeft.x + squareSize, y = topLeft.y)
        squares[2] = Square(x = topLeft.x + 2 * squareSize, y = topLeft.y)
        squares[3] = Square(x = topLeft.x + 3 * squareSize, y = topLeft.y)
        squares[4] = Square(x = topLeft.x + 4 * squareSize, y = topLeft.y)
        squares[5] = Square(x = topLeft.x + 5 * squareSize, y = topLeft.y)

        // Row 1
        squares[6] = Square(x = topLeft.x, y = topLeft.y + squareSize)
        squares[7] = Square(x = topLeft.x + squareSize, y = topLeft.y + squareSize)
        squares[8] = Square(x = topLeft.x + 2 * squareSize, y = topLeft.y + squareSize)
        squares[9] = Square(x = topLeft.x + 3 * squareSize, y = topLeft.y + squareSize)
        squares[10] = Square(x = topLeft.x + 4 * squareSize, y = topLeft.y + squareSize)
        squares[11] = Square(x = topLeft.x + 5 * squareSize, y = topLeft.y + squareSize)

        // Row 2
        squares[12] = Square(x = topLeft.x, y = topLeft.y + 2 * squareSize)
        squares[13] = Square(x = topLeft.x + squareSize, y = topLeft.y + 2 * squareSize)
        squares[14] = Square(x = topLeft.x + 2 * squareSize, y = topLeft.y + 2 * squareSize)
        squares[15] = Square(x = topLeft.x + 3 * squareSize, y = topLeft.y + 2 * squareSize)
        squares[16] = Square(x = topLeft.x + 4 * squareSize, y = topLeft.y + 2 * squareSize)
        squares[17] = Square(x = topLeft.x + 5 * squareSize, y = topLeft.y + 2 * squareSize)

        // Row 3
        squares[18] = Square(x = topLeft.x, y = topLeft.y + 3 * squareSize)
        squares[19] = Square(x = topLeft.x + squareSize, y = topLeft.y + 3 * squareSize)
        squares[20] = Square(x = topLeft.x + 2 * squareSize, y = topLeft.y + 3 * squareSize)
        squares[21] = Square(x = topLeft.x + 3 * squareSize, y = topLeft.y + 3 * squareSize)
        squares[22] = Square(x = topLeft.x + 4 * squareSize, y = topLeft.y + 3 * squareSize)
        squares[23] = Square(x = topLeft.x + 5 * squareSize, y = topLeft.y + 3 * squareSize)

        // Row 4
        squares[24] = Square(x = topLeft.x, y = topLeft.y + 4 * squareSize)
        squares[25] = Square(x = topLeft.x + squareSize, y = topLeft.y + 4 * squareSize)
        squares[26] = Square(x = topLeft.x + 2 * squareSize, y = topLeft.y + 4 * squareSize)
        squares[27] = Square(x = topLeft.x + 3 * squareSize, y = topLeft.y + 4 * squareSize)
        squares[28] = Square(x = topLeft.x + 4 * squareSize, y = topLeft.y + 4 * squareSize)
        squares[29] = Square(x = topLeft.x + 5 * squareSize, y = topLeft.y + 4 * squareSize)

        // Row 5
        squares[30] = Square(x = topLeft.x, y = topLeft.y + 5 * squareSize)
        squares[31] = Square(x = topLeft.x + squareSize, y = topLeft.y + 5 * squareSize)
        squares[32] = Square(x = topLeft.x + 2 * squareSize, y = topLeft.y + 5 * squareSize)
        squares[33] = Square(x = topLeft.x + 3 * squareSize, y = topLeft.y + 5 * squareSize)
        squares[34] = Square(x = topLeft.x + 4 * squareSize, y = topLeft.y + 5 * squareSize)
        squares[35] = Square(x = topLeft.x + 5 * squareSize, y = topLeft.y + 5 * squareSize)

        return squares
    }

    /**
     * Returns true when some other block sits anywhere to the right of the prisoner in its row,
     * and also when no square holds the prisoner. indexOfFirst finds the lowest index, which is
     * the prisoner's left end. Example: prisoner on 12–13 and block 4 on 15 gives true; with 14 to
     * 17 empty it gives false.
     */
    private fun isPrisonerBlocked(): Boolean {
        val prisonerSqIndex = squares.indexOfFirst { it.blockId == prisonerBlockId }
            .takeIf { it != -1 } ?: return true

        // Starting just past the left end means the prisoner's own squares are also scanned, but
        // the id test skips them.
        var i = prisonerSqIndex + 1
        // Only check squares further to the right in the prisoner's row
        while (BoardType.SIX_X_SIX.inBounds(i) && BoardType.SIX_X_SIX.sameRow(prisonerSqIndex, i)) {
            // Found a different block? then it's blocked to right
            if (getSquare(i).blockId != prisonerBlockId && getSquare(i).blockId != 0) return true
            i++
        }
        return false
    }


    init {
        val margin = activity.resources.getDimension(R.dimen.padding_3)
        val boardPadding = activity.resources.getDimension(R.dimen.padding_6)
        val availableWidth = boardView.width - (margin * 2) - (boardPadding * 2)
        val availableHeight = boardView.height - (margin * 2) - (boardPadding * 2)
        val squareSize = computeSquareSize(availableWidth, availableHeight)
        // Centers the 6×6 grid in boardView. Example: width 720 and squareSize 112 give x = (720 −
        // 672) / 2 = 24.
        val startSquare = Square(
            x = (boardView.width - (squareSize * 6)) / 2,
            y = (boardView.height - (squareSize * 6)) / 2
        )
        squares = createSquares(startSquare, squareSize)

        val boardGrid = BoardView(activity, squares, boardPadding, squareSize)
        val container = rootView.findViewById<FrameLayout>(R.id.boardContainer)

        // The grid drawing built from the same squares goes into boardContainer, so it sits apart
        // from boardView, which holds the block views.
        container.addView(boardGrid)

        // Registers every block by id and records the prisoner's id before any block is placed.
        puzzle.blocks!!.forEach {
            blocksById[it.id] = it
            if (it.blockType == BlockType.PRISONER) {
                prisonerBlockId = it.id
            }
        }

        // A saved game is trusted only when its block count matches the puzzle's; otherwise the
        // puzzle's starting layout is used.
        if (game != null && game.blocks.size == puzzle.blocks!!.size) {
            moveHistory = game.moveHistory
            game.blocks.forEach { block ->
                val square = squares[block.square]
                val blockView = createBlockView(block)
                square.addBlockWithView(blockView, boardView, block, squareSize)
                // A horizontal block also covers anchor+1 up to anchor+width−1, and a vertical one
                // covers anchor+6, anchor+12 and so on. Example: a vertical block of height 3 at 4
                // covers 4, 10 and 16.
                if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
                    repeat(block.blockSize!!.blockWidth() - 1) {
                        squares[block.square + 1 + it].addBlock(block)
                    }
                } else {
                    repeat(block.blockSize!!.blockHeight() - 1) {
                        squares[block.square + ((it + 1) * 6)].addBlock(block)
                    }
                }

            }
            // The move count is restored from the saved history so undo and rating see the same
            // number.
            setMoveCount(moveHistory.size)
        } else {
            blocksById.values.forEach { block ->
                val square = squares[block.square]
                val blockView = createBlockView(block)
                square.addBlockWithView(blockView, boardView, block, squareSize)
                if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
                    repeat(block.blockSize!!.blockWidth() - 1) {
                        squares[block.square + 1 + it].addBlock(block)
                    }
                } else {
                    repeat(block.blockSize!!.blockHeight() - 1) {
                        squares[block.square + ((it + 1) * 6)].addBlock(block)
                    }
                }
            }
            // A fresh start is saved at once with an empty history and the selected level's time
            // limit.
            PrefDao.savePausedGame(
                activity,
                PausedGame(puzzle.id!!, moveHistory, arrayListOf(), levelTime)
            )
        }
        val puzzleDisplayData =
            PuzzleDao.getPuzzleDisplayData(puzzle)
        setPuzzleNumber(puzzleDisplayData.puzzleNum)
        setTotalPuzzles(puzzleDisplayData.totalPuzzles)
        setNextPuzzleId(puzzleDisplayData.nextPuzzleId)
        setPreviousPuzzleId(puzzleDisplayData.previousPuzzleId)
        // Sets the shared display level from this puzzle's difficulty.
        DisplayLevel.setDisplayLevel(Level.valueOf(puzzle.difficultyLevelId).displayLevel())

        // Touch stays off until this fade-in ends.
        fadeInBoard(boardVersion)
    }

    /**
     * Runs when moveBlock's animation ends. The old footprint is cleared square by square, a new
     * view is built on the target anchor, and the rest of the new footprint is marked with the
     * block id. Only then are the history, the win test and the hint step updated.
     */
    private fun commitMove(block: Block, fromSquare: Int, toSquare: Int) {
        if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
            repeat(block.blockSize!!.blockWidth()) {
                squares[fromSquare + it].removeBlock(boardView)
            }
            val blockView = createBlockView(block)
            squares[toSquare].addBlockWithView(blockView, boardView, block, squareSize)
            repeat(block.blockSize!!.blockWidth() - 1) {
                squares[toSquare + 1 + it].addBlock(block)
            }
        } else {
            repeat(block.blockSize!!.blockHeight()) {
                squares[fromSquare + (it * 6)].removeBlock(boardView)
            }
            val blockView = createBlockView(block)
            squares[toSquare].addBlockWithView(blockView, boardView, block, squareSize)
            repeat(block.blockSize!!.blockHeight() - 1) {
                squares[toSquare + ((it + 1) * 6)].addBlock(block)
            }
        }
        // moveCount and moveHistory grow together, which keeps them equal.
        setMoveCount(getMoveCount() + 1)
        moveHistory.add(
            Move(
                fromSquare,
                toSquare,
                block.id
            )
        )
        // The prisoner reaching square 17, the right end of row 2, wins. The result is recorded
        // once, hint markers are removed, and the prisoner's new view is hidden because moveBlock
        // already slid it off the board's edge.
        if (squares[17].blockId == prisonerBlockId) {
            result = GameResult.WON
            recordResult()
            clearHintViews()
            (getSquare(toSquare).blockView)?.visibility = View.GONE
        } else if (isReplaying()) {
            // replayPosition counts the moves made since the hint replay started, and revertMove
            // counts it back down.
            replayPosition++
            val isHintedBlockMove = (hintMoves!![hintIndex].blockId == block.id)
            // Only a move of the hinted block changes the hint. A move of it to the hinted target
            // advances one step; a move elsewhere leaves the step as it is, apart from the case
            // below.
            if (isHintedBlockMove) {
                // Was it the intended hint move?
                if (hintMoves!![hintIndex].toSquare == toSquare) {
                    hintIndex++
                } else if (hintIndex == hintMoves!!.size - 2 && !isPrisonerBlocked()) {
                    // On the second-to-last step, any move of the hinted block that leaves the
                    // prisoner's row clear also advances, so the hint goes on to its last step.
                    hintIndex++
                }
                // Markers are redrawn for the current hintIndex, whether or not it changed.
                clearHintViews()
                showHintMarkers()
            }
        }
        // Touch comes back and the activity is told after every committed move, a winning one
        // included.
        setTouchEnabled(true)
        onGameSetup()
    }

    /**
     * The activity must be a BaseGamePlayActivity, or the cast throws ClassCastException.
     */
    private fun onGameSetup() {
        (activity as BaseGamePlayActivity).onGameSetup()
    }

    private fun fadeInBoard(version: Int) {
        boardView.alpha = 0f
        // Fades boardView from transparent to opaque over 1000 ms.
        boardView.animate().alpha(1f).setDuration(1000).setListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(p0: Animator) {
                // Only the fade started for the current board version turns touch back on.
                if (version == boardVersion) {
                    setTouchEnabled(true)
                }

            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        }).start()
    }

    /**
     * A linear scan with inclusive edges, so a point on a shared edge goes to the lower index.
     * Example: with origin 24 and size 112, x = 136 lies on the edge between columns 0 and 1 and
     * picks column 0. A point outside the grid returns -1.
     */
    private fun findSquareAt(x: Float, y: Float): Int {
        for (i in 0..35) {
            val sq = squares[i]
            if (x >= sq.x && x <= sq.x + squareSize &&
                y >= sq.y && y <= sq.y + squareSize
            ) {
                return i
            }
        }
        return -1
    }

    /**
     * Counts a finished game once: a win raises winCount and may lower bestMoveRecord, and any
     * other finished result raises loseCount.
     */
    private fun recordResult() {
        if (!resultRecorded) {
            if (result.isGameFinished()) {
                resultRecorded = true
                val puzzleId = getPuzzle().id!!
                val data = PuzzleDao.getUserPuzzleData(puzzleId)
                when (result) {
                    GameResult.WON -> {
                        data.winCount++
                        if (data.bestMoveRecord == 0 || data.bestMoveRecord > getMoveCount()) {
                            data.bestMoveRecord = getMoveCount()
                        }
                    }
                    else -> data.loseCount++
                }
                // The data is marked as pending sync before it is written back.
                data.setUpSyncPending(true)
                PuzzleDao.insertUserPuzzleData(null, data)
            }
        }
    }

    fun getActivity(): Activity {
        return this.activity
    }

    fun getPuzzle(): Puzzle {
        return this.puzzle
    }

    /**
     * A null marker is skipped. Any exception while removing the views is logged and not rethrown.
     */
    fun clearHintViews() {
        try {
            hintFromView?.let {
                it.clearAnimation()
                boardView.removeView(hintFromView)
                hintFromView = null
            }
            hintToView?.let {
                it.clearAnimation()
                boardView.removeView(hintToView)
                hintToView = null
            }
        } catch (ex: Exception) {
            ErrorLogger.log(GameBoard2::class.java.simpleName, ex)
        }
    }

    fun setTouchEnabled(touchEnabled: Boolean) {
        this.touchEnabled = touchEnabled
    }

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun setReplaying(replaying: Boolean) {
        this.replaying = replaying
    }

    fun setNextPuzzleId(nextPuzzleId: String?) {
        this.nextPuzzleId = nextPuzzleId
    }

    fun setPreviousPuzzleId(previousPuzzleId: String?) {
        this.previousPuzzleId = previousPuzzleId
    }

    fun setPrisonerView(prisonerView: View?) {
        this.prisonerView = prisonerView
    }

    fun setPuzzle(puzzle: Puzzle) {
        this.puzzle = puzzle
    }

    override fun getResult(): GameResult {
        return this.result
    }

    fun setPuzzleNumber(puzzleNumber: Int) {
        this.puzzleNumber = puzzleNumber
    }

    override fun getLastMove(): Move? {
        // Returns null when no move has been made, which is also when canUndo is false.
        return if (moveHistory.size > 0)
            moveHistory.last()
        else
            null
    }

    fun setMoveCount(moveCount: Int) {
        this.moveCount = moveCount
    }

    /**
     * Returns the anchor square of the block under (x, y), or -1. Input is taken only while touch
     * is enabled, the game is in process and no solver is running.
     */
    override fun indexAt(x: Float, y: Float): Int {
        if (isTouchEnabled() && result == GameResult.IN_PROCESS && !isBusy()) {
            val index = findSquareAt(x, y)
            if (index != -1) {
                val currentSquare = getSquare(index)
                // Only squares with a positive block id can start a drag.
                if (currentSquare.blockId > 0) {
                    val block = blocksById[currentSquare.blockId]!!
                    var dragIndex = index
                    // Walks left, or up for a vertical block, while squares carry the same id, to
                    // reach the anchor. Example: a width-3 block on 12–14 touched at 14 checks 13
                    // and then 12 (both match), then 11 (no match), and returns 12.
                    if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
                        repeat(block.blockSize!!.blockWidth()) {
                            val nextIndex = index - it - 1
                            if (nextIndex >= 0 && (getSquare(nextIndex).blockId == currentSquare.blockId)) {
                                dragIndex = nextIndex
                            } else {
                                // return@repeat only ends this pass, so later passes still test
                                // squares further back, but dragIndex changes only on a match.
                                return@repeat
                            }
                        }
                    } else {
                        repeat(block.blockSize!!.blockHeight()) {
                            val nextIndex = index - ((it + 1) * 6)
                            if (nextIndex >= 0) {
                                if (getSquare(nextIndex).blockId == currentSquare.blockId) {
                                    dragIndex = nextIndex
                                } else {
                                    return@repeat
                                }
                            } else {
                                return@repeat
                            }
                        }
                    }

                    // During a hint replay, a touch on any block other than the hinted one returns
                    // -1.
                    return if (isReplaying()) {
                        val isHintedBlock = (hintMoves!![hintIndex].blockId == getSquare(dragIndex).blockId)
                        if (isHintedBlock) dragIndex else -1
                    } else
                        dragIndex
                }
            }
        }
        return -1
    }

    override fun getNextPuzzleId(): String? {
        return nextPuzzleId
    }


    /**
     * Called with the offset since the drag began. It moves the view within the free squares and,
     * on release, picks a target anchor and hands it to moveBlock.
     */
    override fun drag(dragX: Float, dragY: Float, dragIndex: Int, endOfDrag: Boolean) {
        val dragSquare = getSquare(dragIndex)
        val block = blocksById[dragSquare.blockId]!!
        if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
            // Rightward drag. right is where the block's right edge would be with the offset
            // applied.
            if (dragX >= 0) {
                val right = dragSquare.x + squareSize * block.blockSize!!.blockWidth() + dragX
                var found = false
                var lastIndex = -1
                // The scan starts at the first square past the block's right end and collects
                // empty squares that right has reached, stopping at a block, the row's end or the
                // first square not yet reached.
                var nextDragIndex = dragIndex + block.blockSize!!.blockWidth()
                while (!found && BoardType.SIX_X_SIX.inBounds(nextDragIndex) && BoardType.SIX_X_SIX.sameRow(
                        dragIndex,
                        nextDragIndex
                    )
                    && getSquare(nextDragIndex).x < right) {
                    if ((getSquare(nextDragIndex).blockId == 0)) {
                        lastIndex = nextDragIndex
                        nextDragIndex++
                    } else {
                        found = true
                    }
                }
                if (lastIndex != -1) {
                    val nextSquare = getSquare(lastIndex)
                    val blockView = dragSquare.blockView!!
                    // While the moving edge is inside the farthest free square reached, the view
                    // follows the finger; past it, the view is clamped so its right end fills that
                    // square.
                    if ((right > nextSquare.x) && (right < nextSquare.x + squareSize)) {
                        blockView.x = dragSquare.x + dragX
                    } else {
                        blockView.x = nextSquare.x - (block.blockSize!!.blockWidth() - 1) * squareSize
                    }
                    if (endOfDrag) {
                        setTouchEnabled(false)
                        // Snaps to the nearer square edge. Example: width 2 on 12–13, size 100,
                        // left edge 0, dragX 150 gives right = 350; free squares 14 and 15 are
                        // reached, and 350 ≥ 300 + 50 gives anchor 15 − 2 + 1 = 14. With dragX 140
                        // the anchor is 13.
                        if (right >= nextSquare.x + (squareSize / 2)) {
                            moveBlock(
                                block,
                                dragIndex,
                                lastIndex - block.blockSize!!.blockWidth() + 1
                            )
                        } else {
                            // This anchor can equal dragIndex (for example dragX 40 gives 14 − 2 =
                            // 12), and moveBlock then puts the view back without recording a move.
                            moveBlock(block, dragIndex, lastIndex - block.blockSize!!.blockWidth())
                        }
                    }
                } else if (endOfDrag) {
                    // Nothing free was reached, so on release the view returns to the anchor and
                    // touch is left unchanged.
                    val blockView = dragSquare.blockView!!
                    blockView.x = dragSquare.x
                }
            } else {
                // Leftward drag. left is the block's left edge with the negative offset applied,
                // and the scan moves left from the square before the anchor.
                val left = dragSquare.x + dragX
                var found = false
                var lastIndex = -1
                var nextDragIndex = dragIndex - 1
                while (!found && BoardType.SIX_X_SIX.inBounds(nextDragIndex) && BoardType.SIX_X_SIX.sameRow(
                        dragIndex,
                        nextDragIndex
                    )
                    && getSquare(nextDragIndex).x + squareSize >= left) {
                    if (getSquare(nextDragIndex).blockId == 0) {
                        lastIndex = nextDragIndex
                        nextDragIndex--
                    } else {
                        found = true
                    }
                }
                if (lastIndex != -1) {
                    val nextSquare = getSquare(lastIndex)
                    val blockView = dragSquare.blockView!!
                    if ((left > nextSquare.x) && (left < nextSquare.x + squareSize)) {
                        blockView.x = dragSquare.x + dragX
                    } else {
                        blockView.x = nextSquare.x
                    }
                    if (endOfDrag) {
                        setTouchEnabled(false)
                        // Example: anchor 14 at x = 200, size 100, dragX −150 gives left = 50;
                        // free squares 13 and 12 are reached, and 50 ≥ 0 + 50 gives anchor 13;
                        // with dragX −160 the anchor is 12.
                        if (left >= nextSquare.x + (squareSize / 2)) {
                            moveBlock(block, dragIndex, lastIndex + 1)
                        } else {
                            moveBlock(block, dragIndex, lastIndex)
                        }
                    }
                } else if (endOfDrag) {
                    val blockView = dragSquare.blockView!!
                    blockView.x = dragSquare.x
                }
            }
        } else {
            // Vertical drags follow the same rules by rows, so each square step is ±6. Example: a
            // height-2 block on 4 and 10 scans downward from 16.
            if (dragY >= 0) {
                val bottom = dragSquare.y + squareSize * block.blockSize!!.blockHeight() + dragY
                var found = false
                var lastIndex = -1
                var nextDragIndex = dragIndex + 6 * block.blockSize!!.blockHeight()
                while (!found && BoardType.SIX_X_SIX.inBounds(nextDragIndex) && BoardType.SIX_X_SIX.sameCol(
                        dragIndex,
                        nextDragIndex
                    )
                    && getSquare(nextDragIndex).y < bottom) {
                    if (getSquare(nextDragIndex).blockId == 0) {
                        lastIndex = nextDragIndex
                        nextDragIndex += 6
                    } else {
                        found = true
                    }
                }
                if (lastIndex != -1) {
                    val nextSquare = getSquare(lastIndex)
                    val blockView = dragSquare.blockView!!
                    if ((bottom > nextSquare.y) && (bottom < nextSquare.y + squareSize)) {
                        blockView.y = dragSquare.y + dragY
                    } else {
                        // Clamped so the block's bottom square fills the farthest free square
                        // reached.
                        blockView.y = nextSquare.y - (block.blockSize!!.blockHeight() - 1) * squareSize
                    }
                    if (endOfDrag) {
                        setTouchEnabled(false)
                        // Snaps to the nearer edge; the anchor is the bottom free square minus
                        // 6·(height−1), or one more row up when the edge has not passed half the
                        // square.
                        if (bottom >= nextSquare.y + (squareSize / 2)) {
                            moveBlock(
                                block,
                                dragIndex,
                                lastIndex - 6 * (block.blockSize!!.blockHeight() - 1)
                            )
                        } else {
                            moveBlock(block, dragIndex, lastIndex - 6 * block.blockSize!!.blockHeight())
                        }
                    }
                } else if (endOfDrag) {
                    val blockView = dragSquare.blockView!!
                    blockView.y = dragSquare.y
                }
            } else {
                // Upward drag: top is the block's top edge with the negative offset applied, and
                // the scan moves up from the square above the anchor.
                val top = dragSquare.y + dragY
                var found = false
                var lastIndex = -1
                var nextDragIndex = dragIndex - 6
                while (!found && BoardType.SIX_X_SIX.inBounds(nextDragIndex) && BoardType.SIX_X_SIX.sameCol(
                        dragIndex,
                        nextDragIndex
                    )
                    && getSquare(nextDragIndex).y + squareSize >= top) {
                    if (getSquare(nextDragIndex).blockId == 0) {
                        lastIndex = nextDragIndex
                        nextDragIndex -= 6
                    } else {
                        found = true
                    }
                }
                if (lastIndex != -1) {
                    val nextSquare = getSquare(lastIndex)
                    val blockView = dragSquare.blockView!!
                    if ((top > nextSquare.y) && (top < nextSquare.y + squareSize)) {
                        blockView.y = dragSquare.y + dragY
                    } else {
                        blockView.y = nextSquare.y
                    }
                    if (endOfDrag) {
                        setTouchEnabled(false)
                        if (top >= nextSquare.y + (squareSize / 2)) {
                            // Past the half-way point of the top free square the block stops one
                            // row below it, at lastIndex + 6; otherwise it takes lastIndex.
                            moveBlock(block, dragIndex, lastIndex + 6)
                        } else {
                            moveBlock(block, dragIndex, lastIndex)
                        }
                    }
                } else if (endOfDrag) {
                    val blockView = dragSquare.blockView!!
                    blockView.y = dragSquare.y
                }
            }
        }
    }

    /**
     * Solves from the current position on a background thread. busy is set before it starts, so
     * indexAt refuses input meanwhile. Back on the main thread, replay mode starts only when the
     * solver returned at least one move, and the activity's input follows the same test.
     */
    override fun startHint() {
        setBusy(true)
        // The solver works from the puzzle and the current move history off the main thread;
        // hintMoves and hintIndex are written there before the hop back.
        ExecutorProvider.backgroundExecutor().execute {
            val solver = BoardSolver(getPuzzle(), moveHistory)
            hintMoves = solver.solve()
            hintIndex = 0
            // busy is cleared and replay starts on the main thread, where touch handling also
            // runs.
            ExecutorProvider.mainThread().execute {
                setBusy(false)
                hintMoves?.let {
                    if (it.isNotEmpty()) setReplaying(true)
                }
                (activity as BaseGamePlayActivity).onHintSolved(hintMoves?.isNotEmpty() == true)
            }
        }
    }

    /**
     * Returns busy, which startHint sets while the solver runs.
     */
    override fun isBusy(): Boolean {
        return busy
    }

    /**
     * restart stores the current puzzle with no moves. A finished game stores the next
     * puzzle, or nothing when there is none. An unfinished game stores the current block positions
     * and the move history.
     */
    override fun saveGame(context: Context, restart: Boolean, remainingTime: Long) {
        // A restart stores the current puzzle with an empty history and the given remaining time.
        if (restart) {
            PrefDao.savePausedGame(
                context = context,
                PausedGame(puzzle.id!!, arrayListOf(), arrayListOf(), remainingTime)
            )
        } else {
            if (result.isGameFinished()) {
                val nextPuzzleId = getNextPuzzleId()
                // A finished game with no next puzzle clears the paused game.
                if (nextPuzzleId == null || nextPuzzleId.isNullOrEmpty()) {
                    PrefDao.savePausedGame(context, null)
                } else {
                    // The next puzzle is stored with the remote-config time of the selected
                    // display level; any level other than the four listed falls back to the expert
                    // time.
                    if (DisplayLevel.selectedLevel() == DisplayLevel.BEGINNER) {
                        timeLimit = RemoteConfigHelper.getBeginnerLevelTime()
                    } else if (DisplayLevel.selectedLevel() == DisplayLevel.EASY) {
                        timeLimit = RemoteConfigHelper.getEasyLevelTime()
                    } else if (DisplayLevel.selectedLevel() == DisplayLevel.MEDIUM) {
                        timeLimit = RemoteConfigHelper.getMediumLevelTime()
                    } else if (DisplayLevel.selectedLevel() == DisplayLevel.HARD) {
                        timeLimit = RemoteConfigHelper.getHardLevelTime()
                    } else {
                        timeLimit = RemoteConfigHelper.getExpertLevelTime()
                    }
                    PrefDao.savePausedGame(
                        context = context,
                        PausedGame(nextPuzzleId, arrayListOf(), arrayListOf(), timeLimit)
                    )
                }
            } else {
                // Scanning squares in index order meets each block first at its anchor, so that
                // index is stored as its square. Example: a horizontal block on 20–21 is saved
                // with square 20.
                val blocks = HashMap<Int, Block>()
                squares.forEachIndexed { index, square ->
                    if (square.blockId > 0 && !blocks.containsKey(square.blockId)) {
                        val block = blocksById[square.blockId]!!
                        blocks[square.blockId] = Block().apply {
                            id = block.id
                            blockSizeId = block.blockSizeId
                            blockTypeId = block.blockTypeId
                            this.square = index
                        }
                    }
                }
                PrefDao.savePausedGame(
                    context,
                    PausedGame(puzzle.id!!, moveHistory, ArrayList(blocks.values), remainingTime)
                )
            }
        }
    }

    override fun loadPuzzle(puzzle: Puzzle) {
        // Raising boardVersion first stops a fade still running from the old board from
        // re-enabling touch.
        boardVersion++
        setTouchEnabled(false)
        setPuzzle(puzzle)
        clearHintViews()
        // Block views and any markers leave boardView, and every square is cleared; the square
        // positions and squareSize stay as they were.
        boardView.removeAllViews()
        squares.forEach { it.removeBlock(boardView) }
        blocksById = HashMap<Int, Block>()
        puzzle.blocks!!.forEach {
            blocksById[it.id] = it
            if (it.blockType == BlockType.PRISONER) {
                // prisonerBlockId keeps its earlier value if the new puzzle has no prisoner block.
                prisonerBlockId = it.id
            }
        }
        blocksById.values.forEach { block ->
            val square = squares[block.square]
            val blockView = createBlockView(block)
            square.addBlockWithView(blockView, boardView, block, squareSize)
            if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
                repeat(block.blockSize!!.blockWidth() - 1) {
                    squares[block.square + 1 + it].addBlock(block)
                }
            } else {
                repeat(block.blockSize!!.blockHeight() - 1) {
                    squares[block.square + ((it + 1) * 6)].addBlock(block)
                }
            }
        }
        val puzzleDisplayData = PuzzleDao.getPuzzleDisplayData(puzzle)
        setPuzzleNumber(puzzleDisplayData.puzzleNum)
        setTotalPuzzles(puzzleDisplayData.totalPuzzles)
        setNextPuzzleId(puzzleDisplayData.nextPuzzleId)
        setPreviousPuzzleId(puzzleDisplayData.previousPuzzleId)
        // All move, result and hint state goes back to a fresh game before it is saved.
        setMoveCount(0)
        moveHistory = arrayListOf()
        result = GameResult.IN_PROCESS
        resultRecorded = false
        setReplaying(false)
        setBusy(false)
        resultRecorded = false
        hintMoves = null
        hintIndex = 0
        replayPosition = 0
        hintFromView = null
        hintToView = null
        // The fresh puzzle is saved at once with the selected level's time limit.
        PrefDao.savePausedGame(
            activity,
            PausedGame(puzzle.id!!, moveHistory, arrayListOf(), levelTime)
        )
        // Touch stays off until this new fade-in ends.
        fadeInBoard(boardVersion)
    }

    /**
     * Clears the markers and all replay state; the solver's moves are dropped, so a new hint needs
     * startHint again.
     */
    override fun stopHint() {
        clearHintViews()
        setReplaying(false)
        hintIndex = 0
        replayPosition = 0
        hintMoves = null
    }

    override fun getPreviousPuzzleId(): String? {
        return previousPuzzleId
    }

    override fun getDisplayLevel(): DisplayLevel {
        return Level.valueOf(puzzle.difficultyLevelId).displayLevel()
    }

    /**
     * Animate the block moving backwards to its
     * last position.
     */
    override fun revertMove(move: Move) {
        // Taken before the undo changes the board: true when the hint is on its last step, the
        // undone move is not the prisoner's, and the prisoner's row is clear now. This matches the
        // second-to-last-step rule in commitMove, so undoing that move steps the hint back.
        val bHintMove = hintMoves != null && hintIndex == hintMoves!!.size - 1 && move.blockId != prisonerBlockId && !isPrisonerBlocked()

        setTouchEnabled(false)
        val fromSquare = getSquare(move.fromSquare)
        val toSquare = getSquare(move.toSquare)
        val block = getBlockById(move.blockId)!!
        var xDiff = 0f
        var yDiff = 0f

        // The view slides from the move's target back to its source along the block's axis only.
        if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
            xDiff = fromSquare.x - toSquare.x
        } else {
            yDiff = fromSquare.y - toSquare.y
        }

        SoundManager.playSound(activity, SoundType.MOVE)
        val anim = TranslateAnimation(0f, xDiff, 0f, yDiff)
        // 200 ms per square of travel. Example: a 3-square move with size 112 gives xDiff 336 and
        // 600 ms.
        val duration = if (xDiff == 0f) {
            200 * ((yDiff.absoluteValue) / squareSize)
        } else {
            200 * ((xDiff.absoluteValue) / squareSize)
        }.toLong()
        anim.duration = duration
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                // The block's current footprint starts at move.toSquare; it is cleared, and the
                // block is rebuilt at move.fromSquare.
                if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
                    repeat(block.blockSize!!.blockWidth()) {
                        squares[move.toSquare + it].removeBlock(boardView)
                    }
                    val blockView = createBlockView(block)
                    squares[move.fromSquare].addBlockWithView(blockView, boardView, block, squareSize)
                    repeat(block.blockSize!!.blockWidth() - 1) {
                        squares[move.fromSquare + 1 + it].addBlock(block)
                    }
                } else {
                    repeat(block.blockSize!!.blockHeight()) {
                        squares[move.toSquare + (it * 6)].removeBlock(boardView)
                    }
                    val blockView = createBlockView(block)
                    squares[move.fromSquare].addBlockWithView(blockView, boardView, block, squareSize)
                    repeat(block.blockSize!!.blockHeight() - 1) {
                        squares[move.fromSquare + ((it + 1) * 6)].addBlock(block)
                    }
                }
                setMoveCount(getMoveCount() - 1)
                // Removes the last history entry, so the board and history stay in step only when
                // move is the last move.
                moveHistory.removeLast()
                if (isReplaying()) {  // is hint move running
                    // Replay tracks the undo: falling below the position where the hint began ends
                    // the hint.
                    replayPosition--
                    if (replayPosition == -1) {
                        // Undone past the point where the hint started,
                        // so the hint is reset
                        stopHint()
                    } else {
                        if (hintIndex > 0) {
                            // The hint steps back when the undone move was the previous hint step,
                            // or when it was the move that advanced from the second-to-last step.
                            val bPreHintMove = (hintMoves!![hintIndex - 1].toSquare == move.toSquare && hintMoves!![hintIndex - 1].blockId == block.id)
                            if (bPreHintMove || bHintMove) {
                                // Step the hint back to the undone move
                                hintIndex--
                            }
                        }
                        clearHintViews()
                        showHintMarkers()
                    }
                }
                setTouchEnabled(true)
                onGameSetup()
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }
        })
        // The animation runs on the view at the move's target anchor, which the block holds before
        // the undo.
        val blockView = toSquare.blockView!!
        blockView.startAnimation(anim)
    }

    /**
     * Called by drag on release. Touch stays off until commitMove finishes, or until the view is
     * put back when the target is the start square.
     */
    fun moveBlock(block: Block, fromIndex: Int, toIndex: Int) {
        setTouchEnabled(false)
        val fromSquare = getSquare(fromIndex)
        val toSquare = getSquare(toIndex)
        // Dropping on the start square puts the view back and records no move.
        if (fromSquare == toSquare) {
            fromSquare.blockView!!.x = fromSquare.x
            fromSquare.blockView!!.y = fromSquare.y
            setTouchEnabled(true)
        } else {
            var xDiff = 0f
            var yDiff = 0f

            if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
                // Measured from the view's current position, which drag has already moved, so the
                // animation covers only the remaining distance.
                xDiff = toSquare.x - fromSquare.blockView!!.x
            } else {
                yDiff = toSquare.y - fromSquare.blockView!!.y
            }

            // The prisoner slides on past the exit square (17) off the board
            if (block.blockTypeId == BlockType.PRISONER.id() && toIndex == 17 - block.blockSize!!.blockWidth() + 1)
                // Example: a width-2 prisoner moving to anchor 16 ends on square 17, so
                // 2·squareSize is added and it slides off the board.
                xDiff += block.blockSize!!.blockWidth() * squareSize
            SoundManager.playSound(activity, SoundType.MOVE)
            val anim = TranslateAnimation(0f, xDiff, 0f, yDiff)
            // 200 ms per square of remaining travel. Example: 150 px left with size 100 takes 300
            // ms.
            val duration = if (xDiff == 0f) {
                200 * ((yDiff.absoluteValue) / squareSize)
            } else {
                200 * ((xDiff.absoluteValue) / squareSize)
            }.toLong()
            anim.setDuration(duration)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {
                }

                override fun onAnimationEnd(p0: Animation?) {
                    // The board changes only after the slide ends, so the squares never show a
                    // block that is still moving.
                    commitMove(block, fromIndex, toIndex)
                }

                override fun onAnimationRepeat(p0: Animation?) {
                }
            })
            fromSquare.blockView!!.startAnimation(anim)
        }
    }

    /**
     * Outside challenge mode the rating is 3. In challenge mode a loss gives 0, at most par moves
     * gives 3, under 1.5× par gives 2, and anything more gives 1. Example: par 10 with 12 moves
     * gives 24 < 30, so 2; 15 moves gives 1.
     */
    override fun getRatingStars(): Int {
        var moves = 3
        if (getPuzzle().categoryId == PuzzleCategory.CHALLANGE_MODE.id()) {
            if (result != GameResult.WON) {
                return 0
            }
            if (getMoveCount() > getPuzzle().moveCount) {
                moves = if (getMoveCount() * 2 < getPuzzle().moveCount * 3) {
                    2
                } else
                    1
            }
        }
        return moves
    }

    /**
     * True whenever there is a move to give to revertMove.
     */
    override fun canUndo(): Boolean {
        return moveHistory.size > 0
    }

    override fun getCategory(): PuzzleCategory {
        return PuzzleCategory.valueOf(getPuzzle().categoryId)
    }

    override fun getPrisonerView(): View? {
        return prisonerView
    }

    override fun isReplaying(): Boolean {
        return replaying
    }

    override fun getMoveCount(): Int {
        return moveCount
    }


    /**
     * Shows the current hint step: a pulsing target marker sized to the block at the target
     * anchor, and an arrow that moves along the block's axis from its current position.
     */
    override fun showHintMarkers() {
        val currentHintMove = hintMoves!![hintIndex]
        val block = blocksById[currentHintMove.blockId]!!
        val toSq = getSquare(currentHintMove.toSquare)
        hintToView = activity.layoutInflater.inflate(R.layout.hint_to_view, boardView, false)
        val params = hintToView!!.layoutParams
        // The target marker spans the block's whole footprint: one square high and width squares
        // wide for a horizontal block, or the reverse for a vertical one.
        if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
            params.height = squareSize.toInt()
        } else {
            params.height = squareSize.toInt() * block.blockSize!!.blockHeight()
        }
        if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
            params.width = squareSize.toInt() * block.blockSize!!.blockWidth()
        } else {
            params.width = squareSize.toInt()
        }
        hintToView!!.layoutParams = params
        hintToView!!.x = toSq.x
        hintToView!!.y = toSq.y
        boardView.addView(hintToView)
        hintToView!!.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_anim))

        hintFromView = activity.layoutInflater.inflate(R.layout.hint_from_view, boardView, false)

        var anim: TranslateAnimation? = null
        if (block.blockSize!!.directionType() == DirectionType.Horizontal) {
            // Scans the row of the hint's source square from left to right for the first square
            // holding the block, which is its current left end.
            val rowIndex = BoardType.SIX_X_SIX.row(currentHintMove.fromSquare)
            val topLeftIndex = BoardType.SIX_X_SIX.firstSquareInRow(rowIndex)
            for (offset in 0..5) {
                if (getSquare(topLeftIndex + offset).blockId == block.id) {
                    val fromSq = getSquare(topLeftIndex + offset)
                    // The arrow is centered vertically on the row, offset by half the icon size,
                    // and starts at the block's horizontal center.
                    hintFromView!!.y =
                        (toSq.y + squareSize / 2) - activity.resources.getDimension(R.dimen.icon_20) / 2
                    hintFromView!!.x =
                        (fromSq.x + block.blockSize!!.blockWidth() * squareSize / 2)
                    // A left end beyond the target index means a leftward move; the translation is
                    // then negative, half the block's width in length.
                    if (topLeftIndex + offset > currentHintMove.toSquare) {
                        // Block moves to the left
                        hintFromView!!.findViewById<ImageView>(R.id.iv_hint).rotation =
                            0f
                        anim = TranslateAnimation(
                            0f,
                            fromSq.x - hintFromView!!.x,
                            0f,
                            0f
                        )
                    } else {
                        anim = TranslateAnimation(
                            0f,
                            hintFromView!!.x - fromSq.x,
                            0f,
                            0f
                        )
                    }

                    break
                }
            }
        } else {
            val colIndex = BoardType.SIX_X_SIX.col(currentHintMove.fromSquare)
            val topLeftIndex = BoardType.SIX_X_SIX.firstSquareInCol(colIndex)
            for (offset in 0..5) {
                // The vertical case scans the source column from top to bottom for the block's top
                // square.
                if (getSquare(topLeftIndex + offset * 6).blockId == block.id) {
                    val fromSq = getSquare(topLeftIndex + offset * 6)
                    hintFromView!!.x =
                        (toSq.x + squareSize / 2) - activity.resources.getDimension(R.dimen.icon_20) / 2
                    hintFromView!!.y =
                        (fromSq.y + block.blockSize!!.blockHeight() * squareSize / 2)
                    // A top square below the target means an upward move, with rotation 360; a
                    // downward move turns the arrow 180 degrees.
                    if (topLeftIndex + offset * 6 > currentHintMove.toSquare) {
                        // Block moves up
                        hintFromView!!.findViewById<ImageView>(R.id.iv_hint).rotation =
                            360f
                        anim = TranslateAnimation(
                            0f,
                            0f,
                            0f,
                            fromSq.y - hintFromView!!.y
                        )
                    } else {
                        hintFromView!!.findViewById<ImageView>(R.id.iv_hint).rotation =
                            180f
                        anim = TranslateAnimation(
                            0f,
                            0f,
                            0f,
                            hintFromView!!.y - fromSq.y
                        )
                    }
                    break
                }
            }
        }

        // The arrow is added only when the block was found in that row or column; it repeats every
        // 800 ms after a 200 ms start offset until clearHintViews.
        anim?.let {
            boardView.addView(hintFromView)
            it.setDuration(800)
            it.startOffset = 200
            it.repeatCount = Animation.INFINITE
            hintFromView!!.startAnimation(it)
        }
    }

    override fun getPuzzleNumber(): Int {
        return puzzleNumber
    }

    /**
     * An index outside 0 to 35 throws ArrayIndexOutOfBoundsException.
     */
    fun getSquare(i: Int) = squares[i]

    override fun isTouchEnabled(): Boolean {
        return touchEnabled
    }

    /**
     * Returns the smaller of width / 6 and height / 6, so the square grid fits both ways. Example:
     * 672 and 952 give 112.
     */
    private fun computeSquareSize(width: Float, height: Float): Float {
        return width.div(6f).takeIf { it < height.div(6f) } ?: height.div(6f)
    }


    fun setTotalPuzzles(totalPuzzles: Int) {
    }
}
