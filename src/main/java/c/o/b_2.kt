package c.o

/**
 * Iteration is delegated entirely to the iterator of b.
 */
class b_2(private val b: Sequence<Any?>) : Iterable<Any?> {
    override fun iterator(): Iterator<Any?> {
        return b.iterator()
    }
}
