/*
 * Lists the grid squares a block covers at one position and the squares it sweeps while sliding,
 * on a grid whose rows are six squares apart. Both functions look up the block's size from its
 * size id and branch on its direction.
 */
package puzzle.board

import com.selrivio.puzzle.unblockit.model.Block
import com.selrivio.puzzle.unblockit.model.BlockSize
import com.selrivio.puzzle.unblockit.model.DirectionType
import com.selrivio.puzzle.unblockit.model.Move

object BlockSquares {
    fun getCoveredSquares(block: Block, position: Int): ArrayList<Int> {
        val res = ArrayList<Int>()

        // The non-null assertion throws if the size id has no matching BlockSize.
        val blockSize = BlockSize.valueOf(block.blockSizeId)!!
        // Track which squares a block is located
        if (blockSize.directionType() == DirectionType.Horizontal) {
            res.add(position)
            res.add(position + 1)
            if (blockSize == BlockSize.OneXThree) res.add(position + 2)
        } else {
            // A vertical block steps down one row per square, so position 4 gives 4 and 10, plus
            // 16 for ThreeXOne.
            res.add(position)
            res.add(position + 6)
            if (blockSize == BlockSize.ThreeXOne) res.add(position + 12)
        }
        return res
    }

    fun getSweptSquares(move: Move, block: Block): ArrayList<Int> {
        val res = ArrayList<Int>()
        val blockSize = BlockSize.valueOf(block.blockSizeId)!!
        // Track which squares a block is moving to/from
        if (blockSize.directionType() == DirectionType.Horizontal) {
            if (move.fromSquare < move.toSquare)
                // The range runs from the lower start to the far end of the block, so a move from
                // 2 to 3 with width 2 gives 2, 3, 4.
                for (i in move.fromSquare until move.toSquare + blockSize.blockWidth()) res.add(i)
            else
                for (i in move.toSquare until move.fromSquare + blockSize.blockWidth()) res.add(i)
        } else {
            if (move.fromSquare < move.toSquare)
                // A move from 0 to 12 with height 2 gives 0, 6, 12, 18.
                for (i in move.fromSquare..move.toSquare + 6 * (blockSize.blockHeight() - 1) step 6) res.add(i)
            else
                for (i in move.toSquare..move.fromSquare + 6 * (blockSize.blockHeight() - 1) step 6) res.add(i)
        }
        return res
    }
}
