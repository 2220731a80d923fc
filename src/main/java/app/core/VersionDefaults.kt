/*
 * Builds the Version 1.5.10 that Version.DEFAULT holds.
 */
package app.core

internal object VersionDefaults {
    @JvmStatic
    fun create(): Version {
        return Version(
            1,
            5,
            10
        )
    }
}
