/*
 * One board cell at a fixed x,y position that records which block occupies it and, optionally, the
 * view drawn there. addBlockWithView sizes the view to the block's cell span, places it at this
 * square and adds it to the board. removeBlock takes that view off the board and resets blockId to
 * 0.
 */
package com.selrivio.puzzle.unblockit.model

import android.view.View
import android.view.ViewGroup

class Square(x: Float, y: Float) {


    val x: Float

    val y: Float

    var blockId: Int = 0
    var blockView:View?=null
    init {
        this.x = x
        this.y = y
    }

    /**
     * Records only the block id and drops the view reference without removing that view from the
     * board.
     */
    fun addBlock(block: Block) {
        blockView = null
        blockId = block.id
    }
    fun addBlockWithView(view:View,boardView:ViewGroup,block:Block,squareSize:Float){
        val layoutParams = view.layoutParams
        // squareSize is truncated before multiplying. A 2-cell block at 52.7 gives 2 × 52 = 104
        // pixels.
        layoutParams.height = block.blockSize!!.blockHeight() * squareSize.toInt()
        layoutParams.width = block.blockSize!!.blockWidth() * squareSize.toInt()
        view.layoutParams = layoutParams
        view.x = this.x
        view.y = this.y
        this.blockView = view
        blockId = block.id
        boardView.addView(view)

    }

    fun removeBlock(boardView:ViewGroup) {
        // After addBlock there is no view, so nothing is removed from the board.
        blockView?.let { boardView.removeView(blockView) }
        blockView = null
        blockId = 0
    }
}
