package collections

// kind 0 walks a ReadOnlyList, kind 1 walks an array.
open class ReadOnlyIterator private constructor(
    private val source: Any,
    private val kind: Int,
) : MutableIterator<Any?> {
    private var index: Int = 0

    constructor(list: ReadOnlyList) : this(list, 0)

    constructor(array: Array<Any?>) : this(array, 1)

    override fun hasNext(): Boolean {
        return when (kind) {
            0 -> index < (source as ReadOnlyList).size()
            else -> index < (source as Array<*>).size
        }
    }

    override fun next(): Any? {
        return when (kind) {
            0 -> {
                if (!hasNext()) {
                    throw NoSuchElementException()
                }
                (source as ReadOnlyList)[index++]
            }
            else -> {
                try {
                    (source as Array<*>)[index++]
                } catch (exception: ArrayIndexOutOfBoundsException) {
                    index--
                    throw NoSuchElementException(exception.message)
                }
            }
        }
    }

    override fun remove() {
        when (kind) {
            0 -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
            else -> {
                throw UnsupportedOperationException("Operation is not supported for read-only collection")
            }
        }
    }
}
