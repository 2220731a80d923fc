package puzzle.board

import com.selrivio.puzzle.unblockit.model.Block
import com.selrivio.puzzle.unblockit.model.BlockType
import com.selrivio.puzzle.unblockit.model.Move
import com.selrivio.puzzle.unblockit.model.Puzzle

/**
 * The moves form a chain of BoardState nodes linked both ways. The node with no child holds the
 * board before any move. Each parent holds the next move and the board after it.
 */
class BoardSolver(
    private val puzzle: Puzzle,
    private val moveHistory: ArrayList<Move>
) {

    // Block ID -> Block for quick lookups
    private val blockMap = HashMap<Int, Block>()

    /**
     * Check if block can move from current position to moves parent position without collision
     *
     * @param earlier board state after the earlier move of the block
     * @param later board state after its later move, on the parent side
     * @param block block to check
     */

    private fun canMoveForward(earlier: BoardState, later: BoardState, block: Block): Boolean {
        // These are the squares the block leaves at the earlier move. Once the two moves are
        // merged at the later one, the block stays there meanwhile, so no move in between may use
        // them.
        val srcMoveInfo = earlier.move!!
        val coveredSquares = BlockSquares.getCoveredSquares(block, srcMoveInfo.fromSquare)
        var moveCache: BoardState? = earlier.parent
        // Walks the moves in between and stops at this block's later move, which must lie on the
        // parent side.
        while (moveCache!!.move!!.blockId != block.id) {
            for (square in coveredSquares) if (moveCache.movedSquares.contains(square)) return false
            moveCache = moveCache.parent
        }

        // The combined move runs from the earlier start to the later end. It is checked on the
        // board after the later move, where the block's own squares hold its id.
        val sweptSquares = BlockSquares.getSweptSquares(
            Move(earlier.move!!.fromSquare, later.move!!.toSquare, block.id),
            block
        )

        for (toCheck in sweptSquares) if (later.board[toCheck] != 0 &&
            later.board[toCheck] != block.id
        ) return false

        return true
    }

    /**
     * Check if block can move from parent position to current position without collision
     *
     * @param earlier board state after the earlier move of the block
     * @param later board state after its later move, on the parent side
     * @param block block to check
     */
    private fun canMoveBackward(earlier: BoardState, later: BoardState, block: Block): Boolean {
        // Merged at the earlier move, the block reaches its later end square sooner, so no move in
        // between may use the squares it covers there.
        val blockCoveredSquares = BlockSquares.getCoveredSquares(block, later.move!!.toSquare)
        var lastMove: BoardState? = earlier.parent
        while (lastMove!!.move!!.blockId != block.id) {
            for (square in blockCoveredSquares) if (lastMove.movedSquares.contains(square)) return false
            lastMove = lastMove.parent
        }

        val sweptSquares = BlockSquares.getSweptSquares(
            Move(earlier.move!!.fromSquare, later.move!!.toSquare, block.id),
            block
        )
        // Squares holding the block's own id count as free.
        for (square in sweptSquares) if (earlier.board[square] != 0 &&
            earlier.board[square] != block.id
        ) return false
        return true
    }

    /**
     * Traverse to root node
     *
     * @param boardState Leaf node
     */
    private fun toRoot(boardState: BoardState): BoardState {
        var bs = boardState
        // Also sets each child's parent on the way, so the chain is linked both ways from the
        // starting board.
        while (bs.child != null) {
            bs.child!!.setParent(bs)
            bs = bs.child!!
        }
        return bs
    }

    /**
     * Remove redundant moves
     */
    private fun shiftBlocks(bs: BoardState): BoardState {
        var boardState = bs
        // For each move, finds the nearest earlier move of the same block and folds the two into
        // one if the path is clear. Example: 0 -> 1, other moves, 1 -> 3 becomes 0 -> 3 at one of
        // the two places.
        var moveCache = boardState.parent
        while (moveCache != null) {
            val block =
                blockMap[moveCache.move!!.blockId]!!
            var moveCache2 = moveCache.child
            while (moveCache2?.move != null) {
                if (moveCache.move!!.blockId == moveCache2.move!!.blockId) {
                    if (canMoveForward(moveCache2, moveCache, block)) {
                        // A move followed by its exact reverse cancels out, so both nodes go.
                        if (isReverseMove(moveCache2, moveCache)) {
                            unlink(moveCache)
                            unlink(moveCache2)
                        } else {
                            moveCache.recordMove(
                                Move(moveCache2.move!!.fromSquare, moveCache.move!!.toSquare, block.id),
                                block
                            )
                            unlink(moveCache2)
                        }
                        // At most one change per call; the loop in collectSolution calls again
                        // until the depth stops shrinking.
                        return boardState
                    }
                    if (canMoveBackward(moveCache2, moveCache, block)) {
                        if (isReverseMove(moveCache2, moveCache)) {
                            unlink(moveCache)
                            unlink(moveCache2)
                        } else {
                            moveCache2.recordMove(
                                Move(moveCache2.move!!.fromSquare, moveCache.move!!.toSquare, block.id),
                                block
                            )
                            unlink(moveCache)
                        }
                        return boardState
                    }
                    // Only the nearest earlier move of this block is tried.
                    break
                }
                moveCache2 = moveCache2.child
            }
            moveCache = moveCache.parent
        }
        return boardState
    }

    private fun isReverseMove(boardState1: BoardState, boardState2: BoardState): Boolean {
        // Block ids are not compared; callers only pass moves of one block.
        return boardState1.move!!.fromSquare == boardState2.move!!.toSquare && boardState1.move!!.toSquare == boardState2.move!!.fromSquare
    }

    private fun isNeedlessMove(boardState: BoardState): Boolean {
        val block = blockMap[boardState.move!!.blockId]!!
        // True when the block never moves again and no later move uses the squares it leaves, so
        // the move can be dropped. The prisoner's last move is the win, so it is never dropped.
        if (block.blockTypeId == BlockType.PRISONER.id()) return false
        val blockCoveredSquares = BlockSquares.getCoveredSquares(block, boardState.move!!.fromSquare)
        if (boardState.parent == null) return false
        var lastMove: BoardState? = boardState.parent
        while (lastMove != null) {
            if (lastMove.move!!.blockId == block.id) return false
            for (square in blockCoveredSquares) if (lastMove.movedSquares.contains(square)) return false
            lastMove = lastMove.parent
        }
        return true
    }

    private fun removeNeedlessMove(bs: BoardState): BoardState {
        var boardState = bs
        var moveCache = boardState.parent
        // Stops before the last move, so the final move is never dropped.
        while (moveCache!!.parent != null) {
            if (isNeedlessMove(moveCache)) {
                unlink(moveCache)
                return boardState
            }
            moveCache = moveCache.parent
        }

        return boardState
    }

    private fun collapseAdjacent(bs: BoardState): BoardState {
        var boardState = bs
        var moveCache = boardState.parent
        while (moveCache!!.parent != null) {
            var moveCache2 = moveCache.parent!!
            // Back-to-back moves of one block: 0 -> 1, 1 -> 2 becomes 0 -> 2; 0 -> 1, 1 -> 0
            // removes both.
            if (moveCache.move!!.blockId == moveCache2.move!!.blockId) {
                if (isReverseMove(moveCache, moveCache2)) {
                    unlink(moveCache)
                    unlink(moveCache2)
                } else {
                    moveCache.recordMove(
                        Move(moveCache.move!!.fromSquare, moveCache2.move!!.toSquare, moveCache.move!!.blockId),
                        blockMap[moveCache.move!!.blockId]!!
                    )
                    unlink(moveCache2)
                }
                return boardState
            }
            moveCache = moveCache.parent
        }
        return boardState
    }

    private fun unlink(boardState: BoardState) {
        // The removed node keeps its own links; every caller returns right after unlinking.
        val parent = boardState.parent
        val child = boardState.child
        parent?.setChild(child)
        child?.setParent(parent)
    }

    /**
     * Merge two moves of the same block that are at most 15 moves apart into one move (ex: 0 -> 1, 1 -> 2 becomes 0 -> 2),
     * replaying the moves in between ahead of it when they can be placed
     *
     * @param boardState Start of the move chain
     * @return the same start of the move chain
     */
    private fun mergeMoves(boardState: BoardState): BoardState {
        var moveCache = boardState.parent
        while (moveCache!!.parent != null) {
            var i: Byte = 0
            var moveCache2 = moveCache.parent
            val movesBetween = ArrayList<Move>()
            // Scans at most 15 later moves, so placeMoves gets at most 15 moves; its search tries
            // orderings by backtracking.
            while (moveCache2 != null && ++i <= 15) {
                if (moveCache!!.move!!.blockId == moveCache2.move!!.blockId) {
                    // A reversing pair adds nothing; otherwise the combined move is placed along
                    // with the moves between.
                    if (!isReverseMove(moveCache, moveCache2)) movesBetween.add(
                        Move(moveCache.move!!.fromSquare, moveCache2.move!!.toSquare, moveCache2.move!!.blockId)
                    )
                    // Orders are tried from the board before the first move of the pair.
                    val newRoot = placeMoves(movesBetween, moveCache.child!!)
                    if (newRoot != null) {
                        // Splices the placed chain in place of the segment from this move through
                        // the matching one.
                        var rootCache = moveCache.child!!
                        rootCache.setParent(newRoot)
                        while (rootCache.parent != null) rootCache = rootCache.parent!!
                        rootCache.setParent(moveCache2.parent)
                        moveCache2.parent?.setChild(rootCache)
                        return boardState
                    }
                    // A pair that cannot be placed is dropped, so a later move of the block is
                    // merged from the same start in its place.
                    if (!isReverseMove(moveCache, moveCache2)) movesBetween.removeAt(movesBetween.lastIndex)
                } else {
                    movesBetween.add(moveCache2.move!!)
                }
                moveCache2 = moveCache2.parent
            }
            moveCache = moveCache.parent
        }
        return boardState
    }

    /**
     * Place all given moves, in any order that fits, on top of root
     *
     * @param blockMoves Moves to place
     * @param root Current root
     * @return state of the first placed move, or null if no order fits
     */
    private fun placeMoves(blockMoves: ArrayList<Move>, root: BoardState): BoardState? {
        for (move in blockMoves) {
            val block = blockMap[move.blockId]!!
            // Depth-first: on a dead end the next candidate at this level is tried. An empty list
            // returns null.
            if (root.canMove(move, block)) {
                val n = BoardState()
                n.copyBoard(root.board.clone())
                n.recordMove(move, block)
                n.applyMove(blockMap)
                n.setChild(root)
                // A fresh copy per branch, so the caller's list stays intact for the other
                // candidates.
                val blockMovesCopy: ArrayList<Move> = ArrayList(blockMoves)
                blockMovesCopy.remove(move)
                if (blockMovesCopy.size == 0) {
                    return n
                }
                val newRoot = placeMoves(blockMovesCopy, n)
                if (newRoot != null) {
                    n.setParent(newRoot)
                    return n
                }
            }
        }
        return null
    }

    private fun refreshSquares(bs: BoardState) {
        var moveCache = bs.parent
        while (moveCache != null) {
            // Each board is its child's board plus its own move. After moves are removed or
            // rewritten, boards are rebuilt in order from the start.
            moveCache.copyBoard(moveCache.child!!.board)
            moveCache.applyMove(blockMap)
            moveCache = moveCache.parent
        }
    }

    private fun collectSolution(boardState: BoardState): List<Move> {
        var bs = toRoot(boardState)

        // Simplify solution
        var moveCount = -1
        // -1 forces the first round; rounds repeat while the depth keeps shrinking.
        while (moveCount > bs.getDepth() || moveCount == -1) {
            moveCount = bs.getDepth()
            bs = collapseAdjacent(bs)
            refreshSquares(bs)

            bs = shiftBlocks(bs)
            refreshSquares(bs)

            bs = removeNeedlessMove(bs)
            refreshSquares(bs)

            // mergeMoves runs only when the other passes changed nothing this round.
            if (moveCount == bs.getDepth()) {
                bs = mergeMoves(bs)
                refreshSquares(bs)
            }
        }
        val solution = ArrayList<Move>()
        // The start node carries no move, so moves are read from its parent on.
        var b = bs.parent
        while (b != null) {
            solution.add(b.move!!)
            b = b.parent
        }
        return solution
    }

    fun solve(): List<Move> {
        // With no history the board is at the start, so the stored solution applies as is.
        if (moveHistory.size == 0) {
            return puzzle.solution!!
        }

        var root = BoardState()
        // A 6 by 6 board kept row by row: square = row * 6 + column. 0 marks an empty square.
        root.setBoard(IntArray(36))
        for (b in puzzle.blocks!!) root.placeBlock(b.square, b)

        for (b in puzzle.blocks!!) blockMap[b.id] = b

        // Apply the move history to reach the current board
        for (m in moveHistory) root.moveBlock(m, blockMap[m.blockId]!!)

        // Chain the history undone in reverse order, followed by the stored solution
        val allMoves = ArrayList<Move>()
        // Undoes the history last move first by swapping from and to. This returns to the layout
        // the stored solution starts from.
        for (m in moveHistory.reversed()) allMoves.add(Move(m.toSquare, m.fromSquare, m.blockId))
        for (m in puzzle.solution!!) allMoves.add(Move(m.fromSquare, m.toSquare, m.blockId))

        for (move in allMoves) {
            val n = BoardState()
            n.copyBoard(root.board)
            n.recordMove(move, blockMap[move.blockId]!!)
            n.applyMove(blockMap)

            // Each new node becomes the parent of the previous end, so root ends at the last move.
            n.setChild(root)
            root.setParent(n)
            root = n
        }

        return collectSolution(root)
    }
}
