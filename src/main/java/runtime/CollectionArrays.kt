package runtime

/** Shared result for empty collections. */
private val EMPTY_ARRAY: Array<Any?> = emptyArray()

/**
 * Returns an array with the elements of the given collection.
 */
fun collectionToArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    // Every empty collection returns the same shared array.
    if (size == 0) return EMPTY_ARRAY
    val iterator = collection.iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // The collection yielded more elements than its size said: grow by half
            var newSize = (i * 3 + 1).ushr(1)
            // Once i * 3 + 1 overflows, the grown size can fall to i or below, so it is capped at
            // 2147483645.
            if (newSize <= i) {
                if (i >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // Fewer elements than size reported: the result is trimmed to the count actually read.
            return result.copyOf(i)
        }
    }
}

/**
 * Copies the elements of [collection] into [array] when they fit,
 * otherwise into a new array of the same runtime type.
 */
fun collectionToArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        // Empty input leaves the caller's array, with a null at index 0 marking where the elements
        // end.
        if (array.size > 0) array[0] = null
        return array
    }

    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }
    // The caller's array is filled when it fits; otherwise a new array with its component type is
    // made by reflection.
    var result = if (size <= array.size) {
        array
    } else {
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // The collection yielded more elements than its size said: grow by half
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                if (i >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // A trailing null is written only into the caller's array; a new array is trimmed to
            // i.
            if (result === array) {
                array[i] = null // null-terminate
                return array
            }
            return result.copyOf(i)
        }
    }
}
