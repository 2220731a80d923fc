/*
 * The two states a stored setting can hold: on or off.
 */
package com.selrivio.puzzle.unblockit.model.setting

/**
 * The stored state of a setting.
 */
enum class SettingStatus {
    ON,
    OFF
}
