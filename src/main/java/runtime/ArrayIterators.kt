package runtime

/**
 * Returns an iterator over the elements of the given array.
 */
public fun <T> arrayIterator(array: Array<out T>): Iterator<T> = ArrayIterator(array)
