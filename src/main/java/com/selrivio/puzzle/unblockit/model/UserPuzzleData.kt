/*
 * Holds one puzzle's play record, which only the nested Builder can create; fields left unset
 * default to null or zero. The id and the modification time are fixed once built, while the counts
 * and the best move record stay writable.
 */
package com.selrivio.puzzle.unblockit.model

/**
 * The player's record on one puzzle: wins, losses and the fewest moves of a win (0 before any).
 */
class UserPuzzleData private constructor(
    val id: String?,
    var winCount: Int,
    var loseCount: Int,
    var bestMoveRecord: Int,
    val lastModificationTime: Long
) {

    /**
     * Starts false on every built record; only setUpSyncPending changes it.
     */
    var upSyncPending = false
        private set

    fun setUpSyncPending(upSyncPending: Boolean) {
        this.upSyncPending = upSyncPending
    }

    class Builder {
        private var id: String? = null
        private var winCount = 0
        private var loseCount = 0
        private var bestMoveRecord = 0
        private var lastModificationTime = 0L

        fun id(id: String?) = apply { this.id = id }

        fun winCount(winCount: Int) = apply { this.winCount = winCount }

        fun loseCount(loseCount: Int) = apply { this.loseCount = loseCount }

        fun bestMoveRecord(bestMoveRecord: Int) = apply { this.bestMoveRecord = bestMoveRecord }

        fun lastModificationTime(time: Long) = apply { this.lastModificationTime = time }

        /**
         * Each call makes a new record from the current values, so one builder can produce
         * several.
         */
        fun build() = UserPuzzleData(id, winCount, loseCount, bestMoveRecord, lastModificationTime)
    }
}
