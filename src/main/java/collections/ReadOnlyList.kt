package collections

/** A list that ReadOnlyIterator walks by index. */
interface ReadOnlyList {
    fun size(): Int

    operator fun get(index: Int): Any?
}
