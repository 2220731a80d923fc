/*
 * Logs at error level; a throwable without a message is logged under its class name, and null
 * input gives empty text.
 */
package app.media

import android.util.Log

/**
 * Writes errors to the log. It never throws, so callers can log from any catch block.
 */
object ErrorLogger {

    fun log(tag: String, e: Throwable?) {
        Log.e(tag, e?.message ?: e?.javaClass?.name ?: "", e)
    }

    fun log(tag: String, message: String?) {
        Log.e(tag, message ?: "")
    }
}
