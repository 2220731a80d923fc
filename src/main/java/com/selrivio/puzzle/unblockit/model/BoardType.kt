/*
 * Defines board geometry: it converts between a square index and its row and column, checks bounds
 * and compares positions. The only board is a single 6x6 constant. Squares are numbered 0 to 35
 * row by row from the top-left, so each row holds six consecutive indices.
 */
package com.selrivio.puzzle.unblockit.model

import java.util.HashMap

enum class BoardType(private val id: Int, private val description: String) {
    SIX_X_SIX(1, "6x6") {
        // Returns the number of columns; valid column indices run from 0 to 5.
        override fun maxCol() = 6
        override fun inBounds(square: Int) = square >= 0 && square <= 35
        // Row-major indexing: square(2, 3) = 15, and row(15) = 2 with col(15) = 3 reverse it. No
        // range check is made here, so square(0, 6) gives 6, which is row 1, column 0.
        override fun square(row: Int, col: Int) = row * 6 + col
        override fun row(square: Int) = square / 6
        override fun col(square: Int) = square % 6
        override fun sameRow(a: Int, b: Int) = row(a) == row(b)
        override fun sameCol(a: Int, b: Int) = col(a) == col(b)
        override fun firstSquareInRow(row: Int) = row * 6
        // The squares of a column step by 6 from this value; column 2, for example, holds 2, 8,
        // 14, 20, 26 and 32.
        override fun firstSquareInCol(col: Int) = col
    };

    abstract fun maxCol(): Int

    abstract fun inBounds(square: Int): Boolean

    abstract fun square(row: Int, col: Int): Int

    abstract fun row(square: Int): Int

    abstract fun col(square: Int): Int

    abstract fun sameRow(a: Int, b: Int): Boolean

    abstract fun sameCol(a: Int, b: Int): Boolean

    abstract fun firstSquareInRow(row: Int): Int

    abstract fun firstSquareInCol(col: Int): Int


    // Returns the description without leading and trailing characters up to ' '
    fun description(): String {
        val description = this.description
        var i = 0
        var len = description.length - 1
        var start = 0

        while (i <= len) {
            val match = description[if (start == 0) i else len].code <= 32
            start = if (start != 0) {
                if (!match) {
                    break
                }
                len--
                1
            } else {
                if (!match) {
                    1
                } else {
                    i++
                    0
                }
            }
        }

        return description.subSequence(i, len + 1).toString()
    }

    fun id(): Int {
        return id
    }

    companion object {

        fun valueOf(id: Int): BoardType? {
            return types[id]
        }

        /**
         * Declared after valueOf but before init. Companion initializers run in textual order, so
         * the map exists when init fills it.
         */
        private val types: HashMap<Int, BoardType> = HashMap()

        init {
            for (type in values()) {
                if (types[type.id] != null) {
                    throw java.lang.RuntimeException("Duplicate id: " + type.id)
                }
                types[type.id] = type
            }
        }
    }
}
