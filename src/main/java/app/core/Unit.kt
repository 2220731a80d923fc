package app.core

/**
 * The type with only one value: the Unit object.
 */
public object Unit {
    /**
     * Prints the same text as the standard Kotlin Unit object.
     */
    override fun toString() = "kotlin.Unit"
}
