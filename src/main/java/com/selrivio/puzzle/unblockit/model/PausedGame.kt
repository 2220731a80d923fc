/*
 * Holds what is needed to resume a puzzle: its id, move history, blocks and a time value.
 */
package com.selrivio.puzzle.unblockit.model

class PausedGame(
    val puzzleId: String,
    val moveHistory: ArrayList<Move>,
    val blocks: ArrayList<Block>,
    val pausedGameTime: Long
)
