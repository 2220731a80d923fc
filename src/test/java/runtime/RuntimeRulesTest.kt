/*
 * Pins the rules of small runtime helpers. collectionToArray follows the iterator over the
 * reported size and marks the end in a caller's array with null, and arrayIterator keeps throwing
 * once spent. progressionLastElement agrees with Kotlin's own ranges, Version packs and
 * range-checks its parts, and pairs and LambdaBase print readably.
 */
package runtime

import app.core.Version
import app.core.pairOf
import functions.TwoArgFunction
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import progression.progressionLastElement

class RuntimeRulesTest {

    /** Reports [size] but its iterator yields [items]. */
    private class Lying(override val size: Int, val items: List<Any?>) : AbstractCollection<Any?>() {
        override fun iterator() = items.iterator()
    }

    @Test
    fun collectionToArrayFollowsTheIteratorNotTheSize() {
        assertArrayEquals(arrayOf<Any?>(1, 2, 3, 4, 5), collectionToArray(Lying(2, listOf(1, 2, 3, 4, 5))))
        assertArrayEquals(arrayOf<Any?>(1, 2), collectionToArray(Lying(5, listOf(1, 2))))
        // Too small a caller's array: a new one of its runtime type, grown past size and trimmed.
        @Suppress("UNCHECKED_CAST")
        val small = arrayOfNulls<String>(1) as Array<Any?>
        // The caller's array has room for one, so a new String array is made, and it must grow
        // past the reported size of 2 to fit four.
        val grown = collectionToArray(Lying(2, listOf("a", "b", "c", "d")), small)
        assertEquals(String::class.java, grown.javaClass.componentType)
        assertArrayEquals(arrayOf<Any?>("a", "b", "c", "d"), grown)
    }

    @Test
    fun callersArrayGetsNullMarkerAfterTheElements() {
        val array = arrayOf<Any?>("x", "x", "x", "x")
        // Two elements fill slots 0 and 1, slot 2 gets null and slot 3 keeps its x, while the
        // reported size of 3 plays no part.
        assertSame(array, collectionToArray(Lying(3, listOf(1, 2)), array))
        assertArrayEquals(arrayOf<Any?>(1, 2, null, "x"), array)
        val untouched = arrayOf<Any?>("x", "x")
        assertSame(untouched, collectionToArray(Lying(1, emptyList()), untouched))
        assertArrayEquals(arrayOf<Any?>(null, "x"), untouched)
        assertSame(untouched, collectionToArray(emptyList<Any>(), untouched))
    }

    @Test
    fun arrayIteratorPastTheEndThrowsNoSuchElement() {
        val iterator = arrayIterator(arrayOf("a"))
        assertEquals("a", iterator.next())
        // Runs twice to show that a spent iterator stays spent rather than throwing only once.
        repeat(2) {
            assertThrows(NoSuchElementException::class.java) { iterator.next() }
            assertFalse(iterator.hasNext())
        }
    }

    @Test
    fun progressionLastElementMatchesTheLastValueReached() {
        for (start in -7..7) for (end in -7..7) for (step in listOf(-4, -3, -1, 1, 2, 3)) {
            val expected = if (step > 0) (start..end step step).lastOrNull() else (start downTo end step -step).lastOrNull()
            // An empty progression, such as 3..1 by 2, has no last value, so end is expected; 0..7
            // by 3 reaches 0, 3 and 6 and expects 6.
            assertEquals("$start..$end by $step", expected ?: end, progressionLastElement(start, end, step))
        }
        assertThrows(IllegalArgumentException::class.java) { progressionLastElement(0, 10, 0) }
    }

    @Test
    fun versionPacksMajorMinorPatchAndChecksRange() {
        // 0x01050A is 1 << 16 | 5 << 8 | 10, with major, minor and patch each in one byte, so
        // 2.0.0 outranks 1.255.255.
        assertEquals(0x01050A, Version.DEFAULT.hashCode())
        assertTrue(Version(2, 0, 0) > Version(1, 255, 255))
        assertTrue(Version(1, 6, 0) > Version(1, 5, 255))
        assertTrue(Version(1, 5, 9) < Version.DEFAULT)
        assertEquals(Version.DEFAULT, Version(1, 5, 10))
        assertNotEquals(Version.DEFAULT, Version(1, 5, 11))
        // 255 is the largest allowed part, and 256 or -1 in any place throws.
        Version(255, 255, 255)
        for (bad in listOf(Triple(256, 0, 0), Triple(0, -1, 0), Triple(0, 0, 256)))
            assertThrows(IllegalArgumentException::class.java) { Version(bad.first, bad.second, bad.third) }
    }

    @Test
    fun pairPrintsInParentheses() {
        assertEquals("(1, a)", pairOf(1, "a").toString())
        assertEquals("(null, [2])", pairOf(null, listOf(2)).toString())
    }

    @Test
    fun lambdaPrintsAsItsFunctionType() {
        val lambda = object : LambdaBase<Boolean>(2), TwoArgFunction<List<Int>, Array<List<String>>, Boolean> {
            override fun invoke(p1: List<Int>, p2: Array<List<String>>) = p1.size == p2.size
        }
        // Int shows as Integer and Array<List<String>> as List<String>[], and arity 0 gives empty
        // parentheses.
        assertEquals("(List<Integer>, List<String>[]) -> Boolean", lambda.toString())
        assertEquals("() -> String", object : LambdaBase<String>(0) {}.toString())
    }
}
