/*
 * Turns a list of compact puzzle records (PuzzleTemp with nested BlockTemp and MoveTemp entries)
 * into Puzzle objects. The caller fills puzzles first, then calls buildPuzzles. A record with no
 * main-puzzle id is built from its own moves, blocks, difficulty, image, board type and solution.
 * A record with a main-puzzle id copies all of those from the puzzle loaded through PuzzleDao and
 * keeps only its own id, category and time. Every built puzzle gets ACTIVE status, and its
 * creation time is also used as its last modification time.
 */
package com.selrivio.puzzle.unblockit.model

import app.data.PuzzleDao

class DefaultPuzzleHolder {

    /**
     * Input for buildPuzzles; when it is null or empty, the result is an empty list.
     */
    var puzzles: ArrayList<PuzzleTemp>? = null

    fun buildPuzzles(): List<Puzzle> {
        val result = mutableListOf<Puzzle>()

        if (!puzzles.isNullOrEmpty()) {
            for (entry in puzzles!!) {

                val puzzle = Puzzle()

                puzzle.id = entry.id
                puzzle.categoryId = entry.cId

                val mainPuzzleId = entry.mId

                if (mainPuzzleId.isNullOrEmpty()) {
                    puzzle.moveCount = entry.mCnt

                    val blocks = mutableListOf<Block>()

                    // A record without a main-puzzle id must carry bls and sol; a null list here
                    // throws NullPointerException and stops the whole build.
                    for (block in entry.bls!!) {
                        val blk = Block()

                        blk.id = block.id
                        blk.square = block.sq
                        blk.blockSizeId = block.bSId
                        blk.blockTypeId = block.bTId

                        blocks.add(blk)
                    }

                    puzzle.blocks = blocks

                    puzzle.difficultyLevelId = entry.dLId

                    puzzle.imageKey = entry.img

                    puzzle.creationTime = entry.cTime
                    // The record has no separate modification time, so cTime fills both fields.
                    puzzle.lastModificationTime = entry.cTime

                    puzzle.statusId = PuzzleStatus.ACTIVE.id()

                    puzzle.boardTypeId = entry.bTId

                    val solutions = mutableListOf<Move>()

                    for (move in entry.sol!!) {
                        val mv = Move()
                        mv.fromSquare = move.fs
                        mv.toSquare = move.ts
                        mv.blockId = move.bId

                        solutions.add(mv)
                    }

                    puzzle.solution = solutions
                } else {
                    //build from main puzzle
                    val motherPuzzle = PuzzleDao.getPuzzle(entry.mId!!)

                    // The mother puzzle's blocks and solution lists are assigned as they are, not
                    // rebuilt element by element, so the derived puzzle refers to the same list
                    // objects.
                    puzzle.moveCount = motherPuzzle.moveCount
                    puzzle.blocks = motherPuzzle.blocks
                    puzzle.difficultyLevelId = motherPuzzle.difficultyLevelId
                    puzzle.imageKey = motherPuzzle.imageKey

                    // Time comes from the derived record, not from the mother puzzle.
                    puzzle.creationTime = entry.cTime
                    puzzle.lastModificationTime = entry.cTime

                    puzzle.statusId = PuzzleStatus.ACTIVE.id()

                    puzzle.boardTypeId = motherPuzzle.boardTypeId

                    puzzle.solution = motherPuzzle.solution
                }

                result.add(puzzle)
            }
        }

        return result
    }

    class BlockTemp {
        var id = 0
        var sq = 0
        /**
         * Size and type ids default to -1 when the source leaves them unset.
         */
        var bSId = -1
        var bTId = -1
    }

    class MoveTemp {
        var fs = -1
        var ts = -1
        var bId = -1
    }

    class PuzzleTemp {
        var id: String? = null
        var cId = 0
        var cTime: Long = 0

        var sol: List<MoveTemp>? = null
        var bls: ArrayList<BlockTemp>? = null
        var bTId = 0

        var mCnt = 0

        var dLId = 0
        var img: String? = null

        var mId: String? = null
    }
}
