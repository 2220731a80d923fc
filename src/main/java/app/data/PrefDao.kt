/*
 * Reads and writes single values in the private SharedPreferences file named pref_table, and
 * stores a paused game as JSON under the key PREF_PAUSED_GAME. Each typed getter and putter opens
 * the preferences itself, logs any exception through ErrorLogger, and then returns a fallback or
 * does nothing, so a preference failure doesn't propagate from them. The paused-game methods build
 * on getString and putString, converting with JsonConverter.
 */
package app.data

import android.content.Context
import app.json.JsonConverter
import app.media.ErrorLogger
import com.selrivio.puzzle.unblockit.model.PausedGame

object PrefDao {
    /**
     * Runs a full read and JSON parse on every call; since getPausedGame maps any exception to
     * null, a failed parse reports false.
     */
    fun hasPausedGame(context: Context): Boolean {
        return getPausedGame(context) != null
    }

    /**
     * An absent key and any exception both read as false, so a stored false cannot be told apart
     * from no value.
     */
    fun getBoolean(context: Context, key: String): Boolean {
        return try {
            val sharedPref = context.getSharedPreferences(
                "pref_table",
                Context.MODE_PRIVATE
            )
            sharedPref.getBoolean(
                key,
                false
            )
        } catch (exception: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                exception
            )
            false
        }
    }

    /**
     * The caller's default covers both an absent key and an exception while reading.
     */
    fun getBooleanOrDefault(context: Context, key: String, defaultValue: Boolean): Boolean {
        return try {
            val sharedPref = context.getSharedPreferences(
                "pref_table",
                Context.MODE_PRIVATE
            )
            sharedPref.getBoolean(
                key,
                defaultValue
            )
        } catch (exception: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                exception
            )
            defaultValue
        }
    }

    /**
     * As in getBooleanOrDefault, the default also stands in when reading throws, for example when
     * the key holds a non-int value.
     */
    fun getIntOrDefault(context: Context, key: String, defaultValue: Int): Int {
        return try {
            val sharedPref = context.getSharedPreferences(
                "pref_table",
                Context.MODE_PRIVATE
            )
            sharedPref.getInt(
                key,
                defaultValue
            )
        } catch (exception: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                exception
            )
            defaultValue
        }
    }

    /**
     * Falls back to 0 for an absent key or any exception, so a stored 0 looks the same as no
     * value.
     */
    fun getLong(context: Context, key: String): Long {
        return try {
            val sharedPref = context.getSharedPreferences(
                "pref_table",
                Context.MODE_PRIVATE
            )
            sharedPref.getLong(
                key,
                0
            )
        } catch (exception: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                exception
            )
            0L
        }
    }

    /**
     * An absent key and any exception both yield an empty string, which getPausedGame then passes
     * to the JSON parser.
     */
    fun getString(context: Context, key: String): String? {
        try {
            val sharedPref = context.getSharedPreferences(
                "pref_table",
                Context.MODE_PRIVATE
            )
            return sharedPref.getString(
                key,
                ""
            )
        } catch (exception: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                exception
            )
            return ""
        }
    }

    /**
     * Reads the stored JSON through getString and parses it into a PausedGame; any exception from
     * reading or parsing is logged and becomes null.
     */
    fun getPausedGame(context: Context): PausedGame? {
        return try {
            val json =
                getString(
                    context,
                    "PREF_PAUSED_GAME"
                )
            JsonConverter().fromJson(
                json,
                PausedGame::class.java
            )
        } catch (e: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                e
            )
            null
        }
    }

    /**
     * Stages the change in an editor and commits it with apply(), which updates the in-memory
     * preferences at once and writes to disk in the background without reporting a write failure.
     */
    fun putBoolean(context: Context, key: String, value: Boolean) {
        try {
            val sharedPref = context.getSharedPreferences(
                "pref_table",
                Context.MODE_PRIVATE
            )
            val editor = sharedPref.edit()
            editor.putBoolean(
                key,
                value
            )
            editor.apply()
        } catch (exception: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                exception
            )
        }
    }

    fun putInt(context: Context, key: String, value: Int) {
        try {
            val sharedPref = context.getSharedPreferences(
                "pref_table",
                Context.MODE_PRIVATE
            )
            val editor = sharedPref.edit()
            editor.putInt(
                key,
                value
            )
            editor.apply()
        } catch (exception: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                exception
            )
        }
    }

    fun putLong(context: Context, key: String, value: Long) {
        try {
            val sharedPref = context.getSharedPreferences(
                "pref_table",
                Context.MODE_PRIVATE
            )
            val editor = sharedPref.edit()
            editor.putLong(
                key,
                value
            )
            editor.apply()
        } catch (exception: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                exception
            )
        }
    }

    /**
     * A null game passes null to putString, which SharedPreferences.Editor treats as removing the
     * key, so the saved game is cleared. toJson runs before putString and outside its try, so a
     * serialization exception reaches the caller.
     */
    fun savePausedGame(context: Context, pausedGame: PausedGame?) {
        putString(
            context,
            "PREF_PAUSED_GAME",
            if (pausedGame != null) JsonConverter().toJson(pausedGame) else null
        )
    }

    /**
     * Uses the same apply-based write as putBoolean; a null value is handed to the editor
     * unchanged.
     */
    fun putString(context: Context, key: String, value: String?) {
        try {
            val sharedPref = context.getSharedPreferences(
                "pref_table",
                Context.MODE_PRIVATE
            )
            val editor = sharedPref.edit()
            editor.putString(
                key,
                value
            )
            editor.apply()
        } catch (exception: Exception) {
            ErrorLogger.log(
                PrefDao::class.java.simpleName,
                exception
            )
        }
    }
}
