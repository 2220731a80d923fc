/*
 * Describes the two play modes, challenge and relax, each with a localized name, an icon and a
 * text colour. The companion object maps numeric ids back to modes and keeps the selected mode in
 * preferences. selectedMode and setSelectedMode share one preference key, and CHALLENGE_MODE is
 * the default when nothing is stored.
 */
package com.selrivio.puzzle.unblockit.model

import com.selrivio.puzzle.unblockit.SelriVioApplication
import com.selrivio.puzzle.unblockit.R
import app.data.PrefDao

enum class GameMode(
    private val id: Int,
    private val description: String
) {
    CHALLENGE_MODE(1, "challenge_mode") {
        override fun modeName() = SelriVioApplication.getInstance().resources.getString(R.string.challenge_mode)
        override fun modeIcon() = R.drawable.ic_challenge_mode
        override fun modeTextColor() = R.color.dull_white
    },
    RELAX_MODE(2, "relax_mode") {
        override fun modeName() = SelriVioApplication.getInstance().resources.getString(R.string.relax_mode)
        override fun modeIcon() = R.drawable.ic_relax_mode
        override fun modeTextColor() = R.color.dull_white
    };

    abstract fun modeName(): String

    abstract fun modeIcon(): Int

    abstract fun modeTextColor(): Int

    fun id(): Int {
        return id
    }

    fun description(): String {
        return description
    }

    companion object {
        /**
         * Filled once from values() when the companion is initialized; it supports the id lookup
         * in valueOf(Int).
         */
        private val modes = HashMap<Int, GameMode>()

        init {
            for (mode in values()) {
                modes[mode.id] = mode
            }
        }

        fun modes(): List<GameMode> {
            return listOf(CHALLENGE_MODE, RELAX_MODE)
        }

        /**
         * Only ids 1 and 2 resolve; any other id throws NullPointerException.
         */
        fun valueOf(id: Int): GameMode {
            return modes[id]!!
        }

        fun selectedMode(): GameMode {
            // The key says difficulty but stores the mode id; it differs from
            // PREF_DIFFICULTY_LEVEL, which DisplayLevel uses, so the two settings are kept apart.
            val modeId = PrefDao.getIntOrDefault(SelriVioApplication.getInstance(), "PREF_DIFFICULTY_MODE", CHALLENGE_MODE.id())
            return valueOf(modeId)
        }

        fun setSelectedMode(mode: GameMode) {
            PrefDao.putInt(SelriVioApplication.getInstance(), "PREF_DIFFICULTY_MODE", mode.id())
        }
    }
}
