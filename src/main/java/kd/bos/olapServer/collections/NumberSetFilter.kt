/*
 * Keeps a growing set of non-negative integers and answers membership tests, changing how it
 * stores them as elements arrive. The outer class holds one AbstractNumberSetFilter in _current.
 * Each add passes the index to that filter and stores whatever it returns, which is either the
 * same object changed in place or a larger representation holding the old elements plus the new
 * one. Storage grows from no elements, to one, to two, and then to a single 64-bit word, a bit
 * array, a hash set, or a DynamicFilter combining the last two. The outer class offers no way to
 * remove an element.
 */
package kd.bos.olapServer.collections

class NumberSetFilter(staticCount: Int) {

    init {
        require(staticCount > 0)
    }

    /**
     * Rounds the bound up to a whole number of 64-bit words, so staticCount 100 gives (99 / 64 +
     * 1) * 64 = 128; indices below this are kept as bits, indices at or above it in a hash set.
     */
    private val _staticCount = if (staticCount == 0) 0 else ((staticCount - 1) / 64 + 1) * 64
    private var _current: AbstractNumberSetFilter = AlwaysFalseFilter(_staticCount)

    fun add(index: Int) {
        require(index >= 0)
        // The current filter may return itself or a new representation, so the result must be
        // stored back or the index is lost.
        _current = _current.add(index)
    }

    operator fun get(index: Int): Boolean {
        return _current.match(index)
    }

    /**
     * True for every index never added, the same complement that blackListFilter applies.
     */
    fun getReverse(index: Int): Boolean {
        return !_current.match(index)
    }

    /**
     * Returns the representation object itself; an add that switches representation replaces
     * _current, so a filter taken before that add is not guaranteed to see later indices.
     */
    val whiteListFilter: INumberSetFilter
        get() = _current

    /**
     * Negates each match of the current representation, so it matches the indices not added, with
     * the same staleness as whiteListFilter.
     */
    val blackListFilter: INumberSetFilter
        get() = ReverseNumberSetFilter(_current)

    /**
     * Only the starting AlwaysFalseFilter counts as empty; after the first add, _current never
     * holds that type again.
     */
    val isEmpty: Boolean
        get() = _current is AlwaysFalseFilter

    private class ReverseNumberSetFilter(private val numberSetFilter: INumberSetFilter) : INumberSetFilter {
        override fun match(value: Int): Boolean {
            return !numberSetFilter.match(value)
        }
    }

    /**
     * On add, each representation returns the filter that should replace it; staticCount is handed
     * to every new representation so all of them split small and large indices at the same point.
     */
    private abstract class AbstractNumberSetFilter(val staticCount: Int) : INumberSetFilter {
        abstract fun add(index: Int): AbstractNumberSetFilter
    }

    private class AlwaysFalseFilter(staticCount: Int) : AbstractNumberSetFilter(staticCount) {


        override fun match(value: Int): Boolean {
            return false
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            return OneElementFilter(index, staticCount)

        }

    }

    private class OneElementFilter(private val item: Int, staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        override fun match(value: Int): Boolean {
            return value == item
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            // Adding the held element again keeps this object; any other index moves to a
            // two-element filter.
            return if (match(index)) {
                this
            } else TwoElementFilter(item, index, staticCount)
        }
    }

    private class TwoElementFilter(
            private val first: Int,
            private val second: Int,
            staticCount: Int
    ) :
            AbstractNumberSetFilter(staticCount) {
        override fun match(value: Int): Boolean {
            return value == first || value == second
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            // Picks storage by where all three indices fall; with staticCount 128, {3, 10} plus 20
            // gives Int64Filter, {70, 100} plus 5 gives BitSetFilter, {200, 300} plus 500 gives
            // HashSetFilter, and {3, 200} plus 5 spans both sides and gives DynamicFilter.
            return when {
                match(index) -> {
                    this
                }
                first < 64 && second < 64 && index < 64 -> {
                    Int64Filter(staticCount).apply {
                        this[first] = true
                        this[second] = true
                        this[index] = true
                    }
                }
                first < staticCount && second < staticCount && index < staticCount -> {
                    BitSetFilter(staticCount).apply {
                        this[first] = true
                        this[second] = true
                        this[index] = true
                    }
                }
                first >= staticCount && second >= staticCount && index >= staticCount -> {
                    HashSetFilter(staticCount).apply {
                        this[first] = true
                        this[second] = true
                        this[index] = true
                    }
                }
                else -> {
                    DynamicFilter(BitSetFilter(staticCount), HashSetFilter(staticCount), staticCount).apply {
                        this[first] = true
                        this[second] = true
                        this[index] = true
                    }
                }
            }
        }
    }

    private class Int64Filter(staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        /**
         * Bit i set means index i is present; only indices 0 to 63 fit.
         */
        private var word: Long = 0


        override fun match(value: Int): Boolean {
            // The value < 64 test is needed because a Long shift uses only the low six bits of its
            // count, so without it 1L shl 65 would test bit 1.
            return value < 64 && word and (1L shl value) != 0L
        }

        operator fun set(index: Int, value: Boolean) {
            require(index >= 0 && index < 64)
            word = if (value) {
                word or (1L shl index)
            } else {
                word and (1L shl index).inv()
            }
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            return if (index < 64) {
                this[index] = true
                this
            } else if (index < staticCount) {
                // The 64 bits become the array's first word; the array always has at least one
                // word because the static count is a positive multiple of 64.
                BitSetFilter(staticCount, word).apply {
                    this[index] = true
                }
            } else {
                DynamicFilter(BitSetFilter(staticCount, word), HashSetFilter(staticCount).apply {
                    this[index] = true
                }, staticCount)
            }
        }

    }

    private class BitSetFilter(count: Int) : AbstractNumberSetFilter(count) {
        private val words: LongArray

        constructor(count: Int, firstWord: Long) : this(count) {
            words[0] = firstWord
        }

        init {
            // One Long per 64 bits, so count 128 gives wordIndex(127) + 1 = 2 words.
            words = LongArray(wordIndex(count - 1) + 1)
        }

        override fun match(value: Int): Boolean {
            val wordIndex = wordIndex(value)
            return if (wordIndex < words.size) {
                // The shift uses value modulo 64 within the word chosen by value shr 6, so value
                // 70 tests bit 6 of words[1].
                words[wordIndex] and (1L shl value) != 0L
            } else {
                false
            }
        }

        operator fun set(index: Int, value: Boolean) {
            // Indices at or beyond staticCount have no word here; add sends those to a
            // HashSetFilter instead.
            require(index >= 0 && index < staticCount)
            val wordIndex = wordIndex(index)
            if (value) {
                words[wordIndex] = words[wordIndex] or (1L shl index).toLong()
            } else {
                words[wordIndex] = words[wordIndex] and (1L shl index).inv().toLong()
            }
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            return if (index < staticCount) {
                this[index] = true
                this
            } else {
                DynamicFilter(this, HashSetFilter(staticCount).apply {
                    this[index] = true
                }, staticCount)
            }
        }

        companion object {

            private fun wordIndex(bitIndex: Int): Int {
                return bitIndex shr ADDRESS_BITS_PER_WORD
            }

            private const val ADDRESS_BITS_PER_WORD = 6
        }

    }

    /**
     * Only ever holds indices at or above staticCount, because every path that creates or fills
     * one sends smaller indices to a BitSetFilter; DynamicFilter depends on this when it routes
     * lookups.
     */
    private class HashSetFilter(staticCount: Int) : AbstractNumberSetFilter(staticCount) {
        private val _items = IntHashSet()
        override fun match(value: Int): Boolean {

            return _items.contains(value)
        }

        operator fun set(index: Int, value: Boolean) {
            if (value) {
                _items.add(index)
            } else {
                _items.remove(index)
            }
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            // A small index must not go in the hash set, so a new bit array takes it and the two
            // are combined.
            return if (index < staticCount) {
                DynamicFilter(BitSetFilter(staticCount).apply {
                    this[index] = true
                }, this, staticCount)
            } else {
                this[index] = true
                this
            }
        }
    }

    /**
     * Smaller indices live in the bit array and the rest in the hash set; match and set route by
     * the same comparison, so each index is looked up where it was stored.
     */
    private class DynamicFilter(
            private val bitSetFilter: BitSetFilter,
            private val hastSetFilter: HashSetFilter, staticCount: Int
    ) : AbstractNumberSetFilter(staticCount) {
        override fun match(value: Int): Boolean {
            return if (value < bitSetFilter.staticCount) {
                bitSetFilter.match(value)
            } else {
                hastSetFilter.match(value)
            }
        }

        operator fun set(index: Int, value: Boolean) {
            if (index < bitSetFilter.staticCount) {
                bitSetFilter[index] = value
            } else {
                hastSetFilter[index] = value
            }
        }

        override fun add(index: Int): AbstractNumberSetFilter {
            // Last stage: every later add changes this object in place, and it is never replaced.
            this[index] = true
            return this
        }
    }

}
