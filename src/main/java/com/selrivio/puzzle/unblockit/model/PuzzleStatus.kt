/*
 * Three puzzle states with ids 1–3. The companion builds its id map once and throws on a duplicate
 * id, so a new constant that reuses an id fails as soon as the class is first used.
 */
package com.selrivio.puzzle.unblockit.model

enum class PuzzleStatus(private val id: Int, private val description: String) {

    NEW(1, "New"), ACTIVE(2, "Active"), INACTIVE(3, "InActive");

    /**
     * Same both-ends trim as in Level; the shown descriptions have no surrounding blanks, so they
     * come back unchanged.
     */
    fun description(): String {
        val str = description
        var start = 0
        var end = str.length - 1
        var startedTrim = false
        while (start <= end) {
            val index = if (startedTrim) end else start
            val match = str[index] <= ' '
            if (!startedTrim) {
                if (!match) startedTrim = true
                else start++
            } else {
                if (!match) break
                end--
            }
        }
        return str.subSequence(start, end + 1).toString()
    }

    fun id(): Int {
        return id
    }

    companion object {
        private val types = HashMap<Int, PuzzleStatus>()

        init {
            for (t in PuzzleStatus.values()) {
                if (types[t.id()] != null)
                    throw RuntimeException("Duplicate id: " + t.id())
                types[t.id()] = t
            }
        }

        /**
         * Unlike the lookups in the other enums, this returns null for an unknown id instead of
         * throwing.
         */
        fun valueOf(id: Int): PuzzleStatus? {
            return types[id]
        }

    }
}
