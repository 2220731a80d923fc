/*
 * Defines the five player-facing difficulty tiers, from BEGINNER to EXPERT. Each tier has a
 * localized name, two underlying Level values, colour resources, a title prefix and a default move
 * limit. nextLevel links the tiers in a chain that ends at EXPERT. The companion object looks
 * tiers up by numeric id, stores the chosen tier in preferences, and decides whether a tier is
 * unlocked. That decision uses a remote-config switch and a per-tier preference flag.
 */
package com.selrivio.puzzle.unblockit.model

import com.selrivio.puzzle.unblockit.SelriVioApplication
import com.selrivio.puzzle.unblockit.R
import app.data.PrefDao
import remoteconfig.RemoteConfigHelper

enum class DisplayLevel(
    private val id: Int,
    private val description: String
) {

    /**
     * levelName and levelDescription return the same string resource in every tier.
     */
    BEGINNER(1, "Beginner") {
        override fun levelName() = SelriVioApplication.getInstance().resources.getString(R.string.beginner)
        override fun levelDescription() = SelriVioApplication.getInstance().resources.getString(R.string.beginner)
        // Each tier covers two consecutive Level values: BEGINNER 1–2, EASY 3–4, and so on up to
        // EXPERT 9–10.
        override fun difficultyLevels(): List<Level> {
            return listOf(Level.LEVEL_1, Level.LEVEL_2)
        }

        // Must stay in step with difficultyLevels; the same two levels are given here by id.
        override fun difficultyLevelIds(): List<Int> =
                listOf(Level.LEVEL_1.id(), Level.LEVEL_2.id())

        override fun nextLevel(): DisplayLevel? {
            return EASY
        }

        override fun progressColor() = R.color.green_v2
        override fun progressBackgroundColor() = R.color.transparent
        override fun textColor() = R.color.white
        override fun puzzlePrefix() = "Puzzle "
        // Default move limit equals the tier id: 1 for BEGINNER, up to 5 for EXPERT.
        override fun defaultMaxMoves() = 1
    },
    EASY(2, "Easy") {
        override fun levelName() = SelriVioApplication.getInstance().resources.getString(R.string.easy_mode)
        override fun levelDescription() = SelriVioApplication.getInstance().resources.getString(R.string.easy_mode)
        override fun difficultyLevels(): List<Level> {
            return listOf(Level.LEVEL_3, Level.LEVEL_4)
        }

        override fun difficultyLevelIds(): List<Int> =
                listOf(Level.LEVEL_3.id(), Level.LEVEL_4.id())

        override fun nextLevel(): DisplayLevel? {
            return MEDIUM
        }

        override fun progressColor() = R.color.green_v2
        override fun progressBackgroundColor() = R.color.transparent
        override fun textColor() = R.color.white
        override fun puzzlePrefix() = "Puzzle "
        override fun defaultMaxMoves() = 2
    },
    MEDIUM(3, "Medium") {
        override fun levelName() = SelriVioApplication.getInstance().resources.getString(R.string.medium_mode)
        override fun levelDescription() = SelriVioApplication.getInstance().resources.getString(R.string.medium_mode)
        override fun difficultyLevels(): List<Level> {
            return listOf(Level.LEVEL_5, Level.LEVEL_6)
        }

        override fun difficultyLevelIds(): List<Int> =
                listOf(Level.LEVEL_5.id(), Level.LEVEL_6.id())

        override fun nextLevel(): DisplayLevel? {
            return HARD
        }

        override fun progressColor() = R.color.green_v2
        override fun progressBackgroundColor() = R.color.transparent
        override fun textColor() = R.color.white
        override fun puzzlePrefix() = "Puzzle "
        override fun defaultMaxMoves() = 3
    },
    HARD(4, "Hard") {
        override fun levelName() = SelriVioApplication.getInstance().resources.getString(R.string.hard_mode)
        override fun levelDescription() = SelriVioApplication.getInstance().resources.getString(R.string.hard_mode)
        override fun difficultyLevels(): List<Level> {
            return listOf(Level.LEVEL_7, Level.LEVEL_8)
        }

        override fun difficultyLevelIds(): List<Int> =
                listOf(Level.LEVEL_7.id(), Level.LEVEL_8.id())

        override fun nextLevel(): DisplayLevel? {
            return EXPERT
        }

        override fun progressColor() = R.color.green_v2
        override fun progressBackgroundColor() = R.color.transparent
        override fun textColor() = R.color.white
        override fun puzzlePrefix() = "Puzzle "
        override fun defaultMaxMoves() = 4
    },
    EXPERT(5, "Expert") {
        override fun levelName() = SelriVioApplication.getInstance().resources.getString(R.string.expert_mode)
        override fun levelDescription() = SelriVioApplication.getInstance().resources.getString(R.string.expert_mode)
        override fun difficultyLevels(): List<Level> {
            return listOf(Level.LEVEL_9, Level.LEVEL_10)
        }

        override fun difficultyLevelIds(): List<Int> =
                listOf(Level.LEVEL_9.id(), Level.LEVEL_10.id())

        // End of the progression chain; callers must handle null here.
        override fun nextLevel(): DisplayLevel? {
            return null
        }

        override fun progressColor() = R.color.green_v2
        override fun progressBackgroundColor() = R.color.transparent
        override fun textColor() = R.color.white
        override fun puzzlePrefix() = "Puzzle "
        override fun defaultMaxMoves() = 5
    };

    abstract fun difficultyLevels(): List<Level>

    abstract fun levelName(): String

    abstract fun levelDescription(): String

    abstract fun defaultMaxMoves(): Int

    abstract fun difficultyLevelIds(): List<Int>

    abstract fun nextLevel(): DisplayLevel?

    abstract fun progressColor(): Int

    abstract fun progressBackgroundColor(): Int

    abstract fun textColor(): Int

    abstract fun puzzlePrefix(): String

    fun id(): Int {
        return id
    }

    fun description(): String {
        return description
    }

    companion object {
        /**
         * Filled once from values() when the companion is initialized; it maps each tier's id to
         * the tier for valueOf(Int).
         */
        private val levels = HashMap<Int, DisplayLevel>()

        init {
            for (level in values()) {
                levels[level.id] = level
            }
        }

        /**
         * Fixed display order, from easiest to hardest.
         */
        fun displayLevels(): List<DisplayLevel> {
            return listOf(BEGINNER, EASY, MEDIUM, HARD, EXPERT)
        }

        /**
         * This overload takes a numeric id, unlike the enum's built-in valueOf(String); an id with
         * no tier, such as 0 or 6, throws NullPointerException.
         */
        fun valueOf(id: Int): DisplayLevel {
            return levels[id]!!
        }

        /**
         * BEGINNER is always unlocked, and every tier is unlocked while the remote-config flag
         * key_lock_levels is false. Otherwise the stored per-tier flag decides, and it defaults to
         * false.
         */
        fun isLevelUnlocked(difficultyLevel: DisplayLevel): Boolean {
            return if (difficultyLevel == BEGINNER || !RemoteConfigHelper.getBoolean("key_lock_levels")) {
                true
            } else {
                // The preference key is the prefix followed directly by the description, for
                // example "PREF_IS_LEVEL_UNLOCKEDEasy", so renaming a description hides its saved
                // unlock state.
                PrefDao.getBooleanOrDefault(SelriVioApplication.getInstance(), "PREF_IS_LEVEL_UNLOCKED" + difficultyLevel.description(), false)
            }
        }

        fun selectedLevel(): DisplayLevel {
            // With nothing stored this gives BEGINNER (id 1); a stored id outside 1–5 makes
            // valueOf throw.
            val levelId = PrefDao.getIntOrDefault(SelriVioApplication.getInstance(), "PREF_DIFFICULTY_LEVEL", BEGINNER.id())
            return valueOf(levelId)
        }

        /**
         * Writes to the same key that selectedLevel reads.
         */
        fun setDisplayLevel(level: DisplayLevel) {
            PrefDao.putInt(SelriVioApplication.getInstance(), "PREF_DIFFICULTY_LEVEL", level.id())
        }

    }
}
