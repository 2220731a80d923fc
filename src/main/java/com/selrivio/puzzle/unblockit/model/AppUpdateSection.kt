/*
 * Enumerates app sections, each with a fixed integer id, and maps an id back to its section.
 */
package com.selrivio.puzzle.unblockit.model

import java.util.HashMap

enum class AppUpdateSection(private val id: Int) {
    APP(1),
    SINGLE_PLAYER(2),
    PLAY_WITH_FRIENDS(3),
    PROFILE(4),
    MATCH_HISTORY(5);

    fun id(): Int {
        return id
    }

    companion object {

        private val sections: HashMap<Int, AppUpdateSection> = HashMap()

        fun valueOf(id: Int): AppUpdateSection {
            // An id with no section, such as 6, throws NullPointerException through !!.
            return sections[id]!!
        }

        init {
            for (section in values()) {
                sections[section.id] = section
            }
        }
    }
}
