/*
 * Position of one puzzle in a sequence: its number, neighbour ids that may be null, and the total.
 */
package com.selrivio.puzzle.unblockit.model

class PuzzleDisplayData(
    val puzzleNum: Int,
    val nextPuzzleId: String?,
    val previousPuzzleId: String?,
    val totalPuzzles: Int
)
