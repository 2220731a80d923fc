/*
 * Outcome state of a game; only WON and LEFT count as finished, while NONE and IN_PROCESS do not.
 */
package com.selrivio.puzzle.unblockit.model

enum class GameResult {
    NONE {
        override fun isGameFinished(): Boolean {
            return false
        }
    },
    IN_PROCESS {
        override fun isGameFinished(): Boolean {
            return false
        }
    },
    WON {
        override fun isGameFinished(): Boolean {
            return true
        }
    },
    LEFT {
        override fun isGameFinished(): Boolean {
            return true
        }
    };

    abstract fun isGameFinished(): Boolean
}
