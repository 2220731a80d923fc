/*
 * Mutable puzzle record that keeps status, difficulty, category and board type as enum references
 * but exposes them as Int id properties. Each id setter resolves the id through that enum's
 * valueOf. Each getter uses !!, so reading an id before it has been set throws a
 * NullPointerException.
 */
package com.selrivio.puzzle.unblockit.model

class Puzzle {

    private var status: PuzzleStatus? = null
    var statusId: Int
        get() = status!!.id()
        set(value) {
            // PuzzleStatus.valueOf returns null for an unknown id, so a bad value is accepted here
            // and only fails when statusId is next read.
            status = PuzzleStatus.valueOf(value)
        }

    var id: String? = null

    var creationTime: Long = 0

    var lastModificationTime: Long = 0

    private var difficultyLevel: Level? = null
    var difficultyLevelId: Int
        get() = difficultyLevel!!.id()
        set(value) {
            // Level.valueOf throws at once for ids outside 1–10, so a bad value fails on
            // assignment.
            difficultyLevel = Level.valueOf(value)
        }
    private var category: PuzzleCategory? = null
    var categoryId: Int
        get() = category!!.id()
        set(value) {
            category = PuzzleCategory.valueOf(value)
        }

    private var boardType: BoardType? = null
    var boardTypeId: Int
        get() = boardType!!.id()
        set(value) {
            boardType = BoardType.valueOf(value)
        }

    var imageUrl: String? = null
    var imageKey: String? = null
    var moveCount: Int = 0
    var solution: List<Move>? = null

    var blocks: List<Block>? = null

    var key:String?=null


}
