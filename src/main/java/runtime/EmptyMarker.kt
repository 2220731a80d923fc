/*
 * Declares a single stateless object with no members, so it is usable only by identity.
 */
package runtime

object EmptyMarker
