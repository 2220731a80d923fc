/*
 * One block's move from one square number to another; the no-argument constructor leaves all three
 * fields at -1.
 */
package com.selrivio.puzzle.unblockit.model

class Move {
    var fromSquare = -1
    var toSquare = -1
    var blockId = -1

    constructor()
    constructor(fromSquare: Int, toSquare: Int, blockId: Int) {
        this.fromSquare = fromSquare
        this.toSquare = toSquare
        this.blockId = blockId
    }
}
