/*
 * Holds the first context bound, reduced to its application context when it has one; later binds
 * change nothing, and only bind can set it.
 */
package binding

import android.content.Context

/**
 * Binds the process to its application context. Binding again keeps the first context, so it may
 * run both when the base context is attached and in onCreate.
 */
object AppBinder {

    var context: Context? = null
        private set

    fun bind(context: Context) {
        if (this.context == null) {
            this.context = context.applicationContext ?: context
        }
    }
}
