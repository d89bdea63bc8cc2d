package c.p

import kotlin.jvm.internal.Lambda

internal class h(
    private val b: List<String>,
    private val c_4: Boolean
) : Lambda<Pair<Int, Int>?>(2), Function2<CharSequence, Int, Pair<Int, Int>?> {
    override fun invoke(sequence: CharSequence, startIndex: Int): Pair<Int, Int>? {
        // Maps a hit to its start index and matched length, or null when none occurs.
        val finder = sequence.findAnyOf(b, startIndex, c_4)
        if (finder != null) {
            return Pair(finder.first, finder.second.length)
        }
        return null
    }
}
