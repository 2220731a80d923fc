/*
 * Wraps one Gson instance for the app's JSON reading and writing, from a string or a reader, and
 * back to text.
 */
package app.json

import com.google.gson.Gson
import java.io.Reader

/**
 * Converts between objects and JSON with Gson, by field name.
 */
class JsonConverter {

    private val gson = Gson()

    fun <T> fromJson(json: String?, type: Class<T>): T = gson.fromJson(json, type)

    fun <T> fromReader(reader: Reader, type: Class<T>): T = gson.fromJson(reader, type)

    fun toJson(src: Any?): String = gson.toJson(src)
}
