/*
 * Lists the user settings; SOUND is the only entry.
 */
package com.selrivio.puzzle.unblockit.model.setting

/**
 * A user setting; its name is the preference key.
 */
enum class SettingType {
    SOUND
}
