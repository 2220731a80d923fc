/*
 * Mutable board piece whose type and size can be set or read either as enums or as their integer
 * ids.
 */
package com.selrivio.puzzle.unblockit.model

class Block {
    var square = 0
    var id = 0

    var blockType: BlockType? = null
    var blockTypeId: Int
        get() = blockType!!.id()
        set(value) {
            // An unknown id leaves blockType null, and the getter then throws.
            this.blockType = BlockType.valueOf(value)
        }

    var blockSize: BlockSize? = null
    var blockSizeId: Int
        get() = blockSize!!.id()
        set(value) {
            this.blockSize = BlockSize.valueOf(value)
        }

}
