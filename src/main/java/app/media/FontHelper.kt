/*
 * Creates the bold sans-serif typeface on the first request and hands back that same instance on
 * every later call.
 */
package app.media

import android.content.Context
import android.graphics.Typeface

/**
 * The app's label typeface: the system's bold sans-serif.
 */
object FontHelper {

    private var typeface: Typeface? = null

    fun getTypeface(context: Context): Typeface? {
        if (typeface == null) {
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        return typeface
    }
}
