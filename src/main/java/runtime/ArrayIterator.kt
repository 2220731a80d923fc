package runtime

/**
 * An iterator over an array.
 *
 * @param array the array to iterate over.
 */
internal class ArrayIterator<T>(private val array: Array<out T>) : Iterator<T> {
    private var index = 0

    override fun hasNext(): Boolean = index < array.size

    override fun next(): T {
        try {
            return array[index++]
        }
        catch (e: ArrayIndexOutOfBoundsException) {
            // index++ already ran, so stepping back leaves index at array.size and hasNext stays
            // false.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
