/*
 * Top-level factory that builds an app.core.Pair from two values.
 */
package app.core

fun <A, B> pairOf(first: A, second: B): app.core.Pair<A, B> = app.core.Pair(first, second)
