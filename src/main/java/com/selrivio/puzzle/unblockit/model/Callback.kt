/*
 * Declares a single call method that takes any number of nullable arguments of any type.
 */
package com.selrivio.puzzle.unblockit.model

interface Callback {
    fun call(vararg args: Any?)
}
