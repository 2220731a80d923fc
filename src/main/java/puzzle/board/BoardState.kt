/*
 * Keeps one 6x6 sliding-block board as 36 cells in row order, each holding the id of the block
 * covering it or 0 when empty, linked to a parent and a child state. Horizontal blocks cover
 * consecutive squares and vertical ones cover squares 6 apart, always counted from the top or left
 * square. canMove tests a move, and moveBlock or applyMove rewrite the cells. recordMove must run
 * before applyMove so that the stored move exists.
 */
package puzzle.board

import com.selrivio.puzzle.unblockit.model.Block
import com.selrivio.puzzle.unblockit.model.BlockSize
import com.selrivio.puzzle.unblockit.model.DirectionType
import com.selrivio.puzzle.unblockit.model.Move

class BoardState {
    /**
     * Set only by recordMove.
     */
    var move: Move?=null
        private set
    var child:BoardState?=null
        private set
    var parent:BoardState?=null
        private set
    /**
     * Square s is row s / 6 and column s % 6, so +1 steps right and +6 steps down.
     */
    var board:IntArray=IntArray(36)
        private set
    /**
     * recordMove and applyMove each replace this with a fresh set, so it holds only the latest
     * move's swept squares.
     */
    var movedSquares: HashSet<Int> = HashSet()
        private set

    /**
     * OneXTwo and TwoXOne fill two cells and any other size fills three. Cells are overwritten
     * without checking that they are empty.
     */
    fun placeBlock(squareId:Int,block: Block){
        val blockSize = BlockSize.valueOf(block.blockSizeId)!!
        if(blockSize.directionType() == DirectionType.Horizontal){
            if(blockSize== BlockSize.OneXTwo){
                board[squareId] = block.id
                board[squareId+1] = block.id
            }
            else{
                board[squareId] = block.id
                board[squareId+1] = block.id
                board[squareId+2] = block.id
            }
        }
        else{
            if(blockSize== BlockSize.TwoXOne){
                board[squareId] = block.id
                board[squareId+6] = block.id
            }
            else{
                board[squareId] = block.id
                board[squareId+6] = block.id
                board[squareId+12] = block.id
            }
        }
    }

    /**
     * Checks that the block starts at fromSquare and that each square it newly enters on the way
     * to toSquare is 0. Squares the block already covers are skipped.
     */
    fun canMove(move: Move,block: Block):Boolean{
        val blockSize = BlockSize.valueOf(block.blockSizeId)!!
        if(blockSize.directionType() == DirectionType.Horizontal){
            for(i in 0 until blockSize.blockWidth()){
                if(board[i + move.fromSquare] != block.id) return false
            }
            if(move.fromSquare < move.toSquare){
                // Moving right, width 2 from 12 to 14 checks 14 and 15.
                for(i in move.fromSquare until move.toSquare){
                    if(board[i + blockSize.blockWidth()] != 0) return false
                }
            }
            else{
                // Moving left, from 14 to 12 checks 12 and 13.
                for(i in move.toSquare until move.fromSquare){
                    if(board[i] != 0) return false
                }
            }
        }
        else{
            for(i in 0 until blockSize.blockHeight()){
                if(board[6 * i + move.fromSquare] != block.id) return false
            }
            if(move.fromSquare < move.toSquare){
                // Moving down, height 2 from 0 to 12 checks 12 and 18, the cells below the block.
                for(i in move.fromSquare + 6*blockSize.blockHeight() until move.toSquare + 6*blockSize.blockHeight() step 6){
                    if(board[i] != 0) return false
                }
            }
            else{
                // Moving up, from 12 to 0 checks 0 and 6.
                for(i in move.toSquare until move.fromSquare step 6){
                    if(board[i] != 0) return false
                }
            }
        }
        return true
    }

    /**
     * Copies into the existing array, so later moves on this state leave the source untouched.
     */
    fun copyBoard(board: IntArray){
        System.arraycopy(board,0,this.board,0,board.size)
    }

    /**
     * Old cells are cleared before new ones are filled, so overlapping cells keep the block id: a
     * OneXTwo moving from 12 to 13 clears 12 and 13, then sets 13 and 14. There is no legality
     * check here, so call canMove first.
     */
    fun moveBlock(move:Move, block: Block){
        val blockSize = BlockSize.valueOf(block.blockSizeId)!!
        if(blockSize.directionType() == DirectionType.Horizontal){
            if(blockSize== BlockSize.OneXTwo){
                board[move.fromSquare] = 0
                board[move.fromSquare+1] = 0
                board[move.toSquare] = block.id
                board[move.toSquare+1] = block.id
            }
            else{
                board[move.fromSquare] = 0
                board[move.fromSquare+1] = 0
                board[move.fromSquare+2] = 0
                board[move.toSquare] = block.id
                board[move.toSquare+1] = block.id
                board[move.toSquare+2] = block.id
            }
        }
        else{
            if(blockSize== BlockSize.TwoXOne){
                board[move.fromSquare] = 0
                board[move.fromSquare+6] = 0
                board[move.toSquare] = block.id
                board[move.toSquare+6] = block.id
            }
            else{
                board[move.fromSquare] = 0
                board[move.fromSquare+6] = 0
                board[move.fromSquare+12] = 0
                board[move.toSquare] = block.id
                board[move.toSquare+6] = block.id
                board[move.toSquare+12] = block.id
            }
        }
    }

    fun applyMove(blockMap:HashMap<Int, Block>) {

            // Throws if recordMove has not stored a move, or if blockMap has no entry for
            // move.blockId.
            val move = this.move!!
            val block = blockMap[move.blockId]!!
            val blockSize = BlockSize.valueOf(block.blockSizeId)!!
            if (blockSize.directionType() == DirectionType.Horizontal) {
                if (blockSize == BlockSize.OneXTwo) {
                    board[move.fromSquare] = 0
                    board[move.fromSquare + 1] = 0
                    board[move.toSquare] = block.id
                    board[move.toSquare + 1] = block.id
                } else {
                    board[move.fromSquare] = 0
                    board[move.fromSquare + 1] = 0
                    board[move.fromSquare + 2] = 0
                    board[move.toSquare] = block.id
                    board[move.toSquare + 1] = block.id
                    board[move.toSquare + 2] = block.id
                }
            } else {
                if (blockSize == BlockSize.TwoXOne) {
                    board[move.fromSquare] = 0
                    board[move.fromSquare + 6] = 0
                    board[move.toSquare] = block.id
                    board[move.toSquare + 6] = block.id
                } else {
                    board[move.fromSquare] = 0
                    board[move.fromSquare + 6] = 0
                    board[move.fromSquare + 12] = 0
                    board[move.toSquare] = block.id
                    board[move.toSquare + 6] = block.id
                    board[move.toSquare + 12] = block.id
                }
            }

            movedSquares = HashSet()
            movedSquares.addAll(BlockSquares.getSweptSquares(this.move!!, block))

    }

    /**
     * The root returns 0, and each parent link adds 1.
     */
    fun getDepth(): Int {
        var depth= 0
        if(parent!=null)
            depth = 1 + parent!!.getDepth()
        return depth
    }

    /**
     * Keeps the caller's array itself, unlike copyBoard, so writes through either reference change
     * both.
     */
    fun setBoard(board: IntArray) {
        this.board = board
    }

    /**
     * The cells stay unchanged until applyMove or moveBlock runs.
     */
    fun recordMove(move: Move, block: Block) {
        this.move = move
        this.movedSquares = HashSet()
        movedSquares.addAll(BlockSquares.getSweptSquares(move, block))
    }

    fun setParent(parent: BoardState?) {
        this.parent = parent
    }

    fun setChild(child: BoardState?) {
        this.child = child
    }
}
