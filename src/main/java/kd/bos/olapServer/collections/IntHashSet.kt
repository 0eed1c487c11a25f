/*
 * Keeps a set of ints in one open-addressed array that probes downward, with ndv marking empty
 * slots, so ndv itself can never be a member. add, contains and remove all go through indexOf,
 * which returns the slot holding the value or the empty slot where probing stopped. add grows the
 * table through setCapacity, which rehashes every member into a fresh array.
 */
package kd.bos.olapServer.collections

import java.io.Serializable

// Represents a hash set of Int
//   - special 'no data' value to reduce memory footprint
//   - no enumerator
//   - simple iterator
//   - only allows unique keys (it's a set),
//     and there is no equality comparer
class IntHashSet @JvmOverloads constructor(
    capacity: Int = 8,
    // 'no data value', useful eg with integer dictionary indexes
    private val ndv: Int = Int.MIN_VALUE) : Iterable<Int>, Serializable {

    /**
     * _nmax is the slot count, a power of two. _nlo is the size above which add grows the table,
     * _nhi caps that check, and _shift and _mask select the slot bits in hash.
     */
    private var _nmax: Int = 0
    private var _size: Int = 0
    private var _nlo: Int = 0
    private var _nhi: Int = 0
    private var _shift: Int = 0
    private var _mask: Int = 0
    private var _values: IntArray = emptyIntArray

    init {
        setCapacity(capacity)
    }

    fun clear() {
        _size = 0
        // Keeps the current capacity; only the slots are reset.
        cfor(0, { it < _nmax }, { it + 1 }) { i -> _values[i] = ndv }
    }

    fun getSize(): Int = _size

    fun isEmpty(): Boolean = _size == 0

    fun toArray(): IntArray {
        var index = 0
        val values = IntArray(_size)
        // Values come out in slot order, not insertion order.
        cfor(0, { it < _values.size }, { it + 1 }) { v ->
            if (_values[v] != ndv) {
                values[index++] = _values[v]
            }
        }
        return values
    }

    fun contains(value: Int): Boolean {
        // indexOf lands on an empty slot when the value is absent, and also when it is ndv, so
        // this returns false in those cases.
        return _values[indexOf(value)] != ndv
    }

    // Removes the specified key (if present), compacting the set afterwards.
    // Returns a value that indicates whether or not the key was found.
    fun remove(value: Int): Boolean {

        var i = indexOf(value)
        if (_values[i] == ndv) return false

        _size--

        while (true) {
            // The freed slot j becomes a gap, and the scan walks down from it until an empty slot
            // ends the probe chain.
            _values[i] = ndv
            var j = i

            var r: Int
            while (true) {
                i = (i - 1) and _mask
                if (_values[i] == ndv) return true
                r = hash(_values[i])

                // r is the home slot of the entry at i. The entry moves into the gap when j lies
                // on its cyclic probe path from r down to i, because a lookup would otherwise stop
                // at the gap; its old slot then becomes the new gap.
                if ((r >= j || i> r && j >= i) && (j >= i || i> r)) {
                    _values[j] = _values[i];    break
                }
            }
        }
    }

    // Adds the specified key if not already present
    // Returns a boolean indicating whether the element has been added
    // Returns 'false' if the element is already present
    fun add(value: Int): Boolean {

        if(value == ndv) throw IllegalArgumentException("Can't add the 'no data' value")

        val i = indexOf(value)
        if (_values[i] != ndv) return false
        _size++
        _values[i] = value
        if (_size > MAX_SIZE)
            throw RuntimeException("Too many elements (> $MAX_SIZE)")
        // With the default capacity 8 the table has 32 slots and _nlo is 8, so the ninth add calls
        // setCapacity(9), which picks 64 slots and raises _nlo to 16.
        if (_nlo < _size && _size <= _nhi)
            setCapacity(_size)
        return true
    }

    // Adds the specified keys if not already present
    // No boolean returned
    fun addRange(vararg values: Int) {
        for (value in values) {
            add(value)
        }
    }

    // multiplicative hashing, keeps the bits selected by _shift and _mask
    private fun hash(key: Int): Int {
        // With 32 slots, nbit is 5 and _shift is 26, so the slot is taken from bits 26 to 30 of
        // the product.
        return (1327217885 * key shr _shift) and _mask
    }

    private fun indexOf(value: Int): Int {
        var i = hash(value)
        // Probing stops only at an empty slot, which the growth in add keeps available by keeping
        // the table sparse.
        while (_values[i] != ndv) {
            if (_values[i] == value) return i
            i = (i - 1) and _mask
        }
        return i
    }

    private fun setCapacity(capacity: Int) {
        var capacity1 = capacity
        // Never shrinks below the current member count.
        if (capacity1 < _size) {
            capacity1 = _size
        }

        var nbit = 1
        var nmax = 2
        // nmax becomes the smallest power of two, at least 2, that reaches four times the
        // capacity, capped at MAX_SIZE; nbit is its log2.
        while (nmax < capacity1 * 4 && nmax < IntHashSet.MAX_SIZE) {
            nbit++
            nmax = nmax shl 1
        }

        val nold = _nmax
        if (nmax == nold)
            return

        _nmax = nmax
        _nlo = nmax / 4
        _nhi = 0x10000000 // (1<<28)
        _shift = 31 - nbit
        _mask = nmax - 1
        // _size is recounted below as each old member is reinserted with the new hash.
        _size = 0

        val oldValues = _values
        _values = IntArray(nmax)
        _values.fill(ndv)
        // On the first call, from init, there is nothing to rehash.
        if (oldValues.isEmpty()) return

        cfor(0, { it < nold }, { it + 1 }) { i ->
            val value = oldValues[i]
            if (value != ndv) {
                _size++
                _values[indexOf(value)] = value
            }
        }
    }

    override fun iterator(): IntIterator
        = IntHashSetIterator()

    fun union(other: IntHashSet): IntHashSet {
        // Sized for operands that share no members.
        val n = IntHashSet(_size + other._size)
        var it = iterator()
        while(it.hasNext()) {
            n.add(it.nextInt())
        }
        it = other.iterator()
        while(it.hasNext()) {
            n.add(it.nextInt())
        }
        return n
    }

    fun intersect(other: IntHashSet): IntHashSet {
        // The result can hold at most this set's members.
        val n = IntHashSet(_size)
        val it = iterator()
        while(it.hasNext()) {
            val v = it.nextInt()
            if (other.contains(v)) {
                n.add(v)
            }
        }
        return n
    }

    fun except(other: IntHashSet): IntHashSet {
        val n = IntHashSet(_size)
        val it = iterator()
        while(it.hasNext()) {
            val v = it.nextInt()
            if (!other.contains(v)) {
                n.add(v)
            }
        }
        return n
    }

    fun containsAll(other: Iterable<Int>): Boolean {
        val it = other.iterator()
        // An IntIterator lets the check read unboxed ints through nextInt.
        return if (it is IntIterator) {
            containsIntAll(it)
        } else {
            containsAll(it)
        }
    }

    private fun containsIntAll(it: IntIterator): Boolean {
        while (it.hasNext()) {
            if (!contains(it.nextInt())) return false
        }
        return true
    }

    private fun containsAll(it: Iterator<Int>): Boolean {
        while (it.hasNext()) {
            if (!contains(it.next())) return false
        }
        return true
    }

    fun containsSome(other: Iterable<Int>): Boolean {
        val it = other.iterator()
        return if (it is IntIterator) {
            containsIntSome(it)
        } else {
            containsSome(it)
        }
    }

    private fun containsIntSome(it: IntIterator): Boolean {
        while (it.hasNext()) {
            if (contains(it.nextInt())) return true
        }
        return false
    }

    private fun containsSome(it: Iterator<Int>): Boolean {
        while (it.hasNext()) {
            if (contains(it.next())) return true
        }
        return false
    }

    private inner class IntHashSetIterator : IntIterator(), Serializable {

        private var i = 0

        override fun hasNext(): Boolean {
            // hasNext moves i past empty slots, so nextInt relies on a preceding hasNext call to
            // land on a member.
            while (i < _values.size) {
                val value = _values[i]
                if (value != ndv) {
                    return true
                }
                i++
            }
            return false
        }

        override fun nextInt(): Int {
            return _values[i++]
        }
    }

    companion object {
        // nbit = log_2(n), use nbit = 30 [(1<<30) = 2^30 = 1.07 Go]
        // when capacity reached
        private const val NBIT = 30
        private const val MAX_SIZE = 1 shl 30

        private val emptyIntArray = IntArray(0)
    }
}
