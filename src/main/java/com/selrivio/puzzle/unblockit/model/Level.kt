/*
 * Defines ten difficulty levels, each an inclusive range of solution move counts plus a display
 * tier. getDifficulty turns a solution length into the level whose range contains it. valueOf
 * turns a stored numeric id back into a level through a map filled once when the companion object
 * initializes. The ranges are 3–4, 5–7, 8–10, 11–14, 15–18, 19–22, 23–26, 27–30, 31–34 and 35–40.
 * They meet without gaps or overlap, so every count from 3 to 40 maps to exactly one level.
 */
package com.selrivio.puzzle.unblockit.model

enum class Level(private val id: Int, private val description: String) {
    LEVEL_1(1, "Level 1") {
        override fun maxMoves(): Int {
            return 4
        }

        override fun minMoves(): Int {
            return 3
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.BEGINNER
        }

    },
    LEVEL_2(2, "Level 2") {
        override fun maxMoves(): Int {
            return 7
        }

        override fun minMoves(): Int {
            return 5
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.BEGINNER
        }

    },
    LEVEL_3(3, "Level 3") {
        override fun maxMoves(): Int {
            return 10
        }

        override fun minMoves(): Int {
            return 8
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.EASY
        }

    },
    LEVEL_4(4, "Level 4") {
        override fun maxMoves(): Int {
            return 14
        }

        override fun minMoves(): Int {
            return 11
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.EASY
        }

    },
    LEVEL_5(5, "Level 5") {
        override fun maxMoves(): Int {
            return 18
        }

        override fun minMoves(): Int {
            return 15
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.MEDIUM
        }

    },
    LEVEL_6(6, "Level 6") {
        override fun maxMoves(): Int {
            return 22
        }

        override fun minMoves(): Int {
            return 19
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.MEDIUM
        }

    },
    LEVEL_7(7, "Level 7") {
        override fun maxMoves(): Int {
            return 26
        }

        override fun minMoves(): Int {
            return 23
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.HARD
        }

    },
    LEVEL_8(8, "Level 8") {
        override fun maxMoves(): Int {
            return 30
        }

        override fun minMoves(): Int {
            return 27
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.HARD
        }

    },
    LEVEL_9(9, "Level 9") {
        override fun maxMoves(): Int {
            return 34
        }

        override fun minMoves(): Int {
            return 31
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.EXPERT
        }

    },
    LEVEL_10(10, "Level 10") {
        override fun maxMoves(): Int {
            return 40
        }

        override fun minMoves(): Int {
            return 35
        }

        override fun displayLevel(): DisplayLevel {
            return DisplayLevel.EXPERT
        }

    };

    /**
     * Trims characters with a code at or below a space from both ends, as String.trim does. For "
     * Level 1 ", start stops at 'L', then end walks back past the trailing space, giving "Level
     * 1". An empty or all-blank description yields "".
     */
    fun description(): String {
        val str = description
        var start = 0
        var end = str.length - 1
        var startedTrim = false
        while (start <= end) {
            // Until the first non-blank character is found, the scan moves start forward; after
            // that it checks end and moves it backward.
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
        // end is inclusive, so the slice stops at end + 1.
        return str.subSequence(start, end + 1).toString()
    }

    fun id(): Int {
        return id
    }

    /**
     * Tiers are shared in pairs: levels 1–2, 3–4, 5–6, 7–8 and 9–10 each return the same value.
     */
    abstract fun displayLevel(): DisplayLevel

    /**
     * getDifficulty treats both minMoves and maxMoves as inclusive bounds.
     */
    abstract fun minMoves(): Int

    abstract fun maxMoves(): Int

    companion object {
        /**
         * Keyed by id(), so a later constant with the same id would replace an earlier one.
         */
        private val levelsById = HashMap<Int, Level>()

        init {
            for (t in values()) {
                levelsById[t.id()] = t
            }
        }

        fun valueOf(id: Int): Level {
            // An id outside 1–10 has no entry, so !! throws a NullPointerException.
            return levelsById[id]!!
        }

        fun levels(): ArrayList<Level> {
            // A new list is built on every call, in id order, so a caller may change it without
            // affecting other callers.
            val levels = arrayListOf(
                LEVEL_1,
                LEVEL_2,
                LEVEL_3,
                LEVEL_4,
                LEVEL_5,
                LEVEL_6,
                LEVEL_7,
                LEVEL_8,
                LEVEL_9,
                LEVEL_10
            )
            return levels
        }

        /**
         * Checks levels in order and keeps the first whose range holds the count. Example: 12 is
         * above LEVEL_3's maximum of 10 and within LEVEL_4's 11–14, so LEVEL_4 is returned. Counts
         * below 3 or above 40 match nothing and give null.
         */
        fun getDifficulty(solutionCount: Int): Level? {
            var result: Level? = null

            if ((solutionCount >= LEVEL_1.minMoves() && solutionCount <= LEVEL_1.maxMoves())) {
                result = LEVEL_1
            } else if ((solutionCount >= LEVEL_2.minMoves() && solutionCount <= LEVEL_2.maxMoves())) {
                result = LEVEL_2
            } else if ((solutionCount >= LEVEL_3.minMoves() && solutionCount <= LEVEL_3.maxMoves())) {
                result = LEVEL_3
            } else if ((solutionCount >= LEVEL_4.minMoves() && solutionCount <= LEVEL_4.maxMoves())) {
                result = LEVEL_4
            } else if ((solutionCount >= LEVEL_5.minMoves() && solutionCount <= LEVEL_5.maxMoves())) {
                result = LEVEL_5
            } else if ((solutionCount >= LEVEL_6.minMoves() && solutionCount <= LEVEL_6.maxMoves())) {
                result = LEVEL_6
            } else if ((solutionCount >= LEVEL_7.minMoves() && solutionCount <= LEVEL_7.maxMoves())) {
                result = LEVEL_7
            } else if ((solutionCount >= LEVEL_8.minMoves() && solutionCount <= LEVEL_8.maxMoves())) {
                result = LEVEL_8
            } else if ((solutionCount >= LEVEL_9.minMoves() && solutionCount <= LEVEL_9.maxMoves())) {
                result = LEVEL_9
            } else if ((solutionCount >= LEVEL_10.minMoves() && solutionCount <= LEVEL_10.maxMoves())) {
                result = LEVEL_10
            }
            return result
        }
    }
}
