/*
 * Returns the asset's text unchanged; no unquoting or unescaping happens here.
 */
package app.media

/**
 * The text of a bundled puzzle set, as read from its asset: the asset is a JSON string literal
 * whose content is the set's JSON, which is handed on as it is.
 */
object ReaderStringUtil {

    fun readString(text: String): String = text
}
