/*
 * Defines three game modes, each giving localized name and detail text from the application's
 * string resources, plus drawable and color resource ids and a default difficulty of 1. valueOf
 * maps a numeric id back to a mode through a map built once in the companion. setSelectedCategory
 * and selectedCategory store and read the chosen mode's id in preferences under one shared key.
 * Text is looked up on every call rather than stored in the constant.
 */
package com.selrivio.puzzle.unblockit.model

import com.selrivio.puzzle.unblockit.SelriVioApplication
import com.selrivio.puzzle.unblockit.R
import app.data.PrefDao

enum class PuzzleCategory(private val id: Int, private val description: String) {

    /**
     * Id 1 is also the fallback that selectedCategory uses when no choice is stored.
     */
    CHALLANGE_MODE(1, "Challenge Mode"){
        override fun categoryName(): String {
            return SelriVioApplication.getInstance().resources.getString(R.string.challenge_mode)
        }

        override fun categoryDetails(): String {
            return SelriVioApplication.getInstance().resources.getString(R.string.txt_challengeDetails)
        }

        override fun modeIcon(): Int {
           return R.drawable.ic_challenge_mode
        }

        // All three modes return 1 here.
        override fun defaultDifficultyLevel(): Int {
            return 1
        }

        // All three modes use the same color resource.
        override fun modeTextColor(): Int {
              return R.color.dull_white
        }

        // Returns the same string resource as categoryName; the other two modes do the same.
        override fun categoryDescription(): String {
            return SelriVioApplication.getInstance().resources.getString(R.string.challenge_mode)
        }

    },
    RELAX_MODE(2, "Relax Mode"){
        override fun categoryName(): String {
            return SelriVioApplication.getInstance().resources.getString(R.string.relax_mode)
        }

        override fun categoryDetails(): String {
            return SelriVioApplication.getInstance().resources.getString(R.string.txt_relexDetails)
        }

        override fun modeIcon(): Int {
            return R.drawable.ic_relax_mode
        }

        override fun defaultDifficultyLevel(): Int {
            return 1
        }

        override fun modeTextColor(): Int {
            return R.color.dull_white
        }

        override fun categoryDescription(): String {
            return SelriVioApplication.getInstance().resources.getString(R.string.relax_mode)

        }
    },
    TIMER_MODE(3, "Timer Mode"){
        override fun categoryName(): String {
            return SelriVioApplication.getInstance().resources.getString(R.string.timer_mode)
        }

        override fun categoryDetails(): String {
            return SelriVioApplication.getInstance().resources.getString(R.string.txt_timerDetails)
        }

        override fun modeIcon(): Int {
            return R.drawable.ic_timer_mode
        }

        override fun defaultDifficultyLevel(): Int {
            return 1
        }

        override fun modeTextColor(): Int {
            return R.color.dull_white
        }

        override fun categoryDescription(): String {
            return SelriVioApplication.getInstance().resources.getString(R.string.timer_mode)

        }
    };


    /**
     * Same trim as Level.description: drops characters at or below a space from both ends. The
     * shown descriptions have none, so they come back as written.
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

    abstract fun defaultDifficultyLevel(): Int
    abstract fun categoryName():String
    abstract fun categoryDetails():String
    abstract fun modeIcon():Int
    abstract fun modeTextColor():Int
    abstract fun categoryDescription():String

    companion object {
        /**
         * Filled once from values() keyed by id, so a duplicate id would overwrite the earlier
         * entry.
         */
        private val types = HashMap<Int, PuzzleCategory>()

        init {
            for (t in PuzzleCategory.values()) {
                types[t.id()] = t
            }
        }

        fun valueOf(id: Int): PuzzleCategory {
            // Ids other than 1, 2 and 3 have no entry and make !! throw a NullPointerException.
            return types[id]!!
        }

        /**
         * Returns a read-only list in the order challenge, relax, timer.
         */
        fun categories() = listOf(
            CHALLANGE_MODE,
            RELAX_MODE,
            TIMER_MODE
        )

        fun setSelectedCategory(mode:PuzzleCategory){
            // The same key must be used by selectedCategory(), or the saved choice is never read
            // back. GameMode keeps its own ids under PREF_DIFFICULTY_MODE.
            PrefDao.putInt(SelriVioApplication.getInstance(),"PREF_PUZZLE_CATEGORY",mode.id())
        }

        /**
         * Passes challenge mode's id 1 as the default. A stored id outside 1–3 reaches valueOf and
         * throws.
         */
        fun selectedCategory() = PuzzleCategory.valueOf(PrefDao.getIntOrDefault(SelriVioApplication.getInstance(),"PREF_PUZZLE_CATEGORY",CHALLANGE_MODE.id()))

    }
}
