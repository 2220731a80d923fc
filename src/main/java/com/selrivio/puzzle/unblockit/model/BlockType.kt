/*
 * Lists what a board square can hold, each entry with an integer id for storage and a text label,
 * and maps ids back to constants.
 */
package com.selrivio.puzzle.unblockit.model

import java.util.HashMap

enum class BlockType(private val id: Int, private val description: String) {
    EMPTY(0, "empty"),
    BLOCK(1, "Block"),
    FIXED_BLOCK(2, "Fixed Block"),
    PRISONER(3, "Prisoner");

    // Returns the description without leading and trailing characters up to ' '
    fun description(): String {
        val description = this.description
        // Here i scans forward and len scans backward. While start is 0, the loop skips leading
        // characters with code 32 or below, then sets start to 1 and trims from the end. For "  ab
        // " it ends with i=2 and len=3 and returns "ab". An empty or all-blank label returns "".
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
        private val types: HashMap<Int, BlockType> = HashMap()

        /**
         * Returns null for any id outside 0 to 3.
         */
        fun valueOf(id: Int): BlockType? {
            return types[id]
        }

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
