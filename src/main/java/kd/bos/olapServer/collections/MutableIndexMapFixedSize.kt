/*
 * Direct-addressed index map for keys that the converter turns into small numbers below max. The
 * buckets array maps each slot to an entry index, and the entries array maps each entry index back
 * to its slot, so both directions take a single array read. Both arrays hold shorts that are read
 * back as unsigned values. Entry indices are handed out in insertion order from _count.
 */
package kd.bos.olapServer.collections

internal class MutableIndexMapFixedSize<TKey>(
    val max: Int,
    val converter: ILongConverter<TKey>
) : IMutableIndexMap<TKey> {
    private val _buckets: ShortArray
    private val _entries: ShortArray

    private var _count: Int = 0

    init {
        // Capping max at 0xffff keeps every entry index below 0xffff, the unsigned form of
        // null_Index, so a stored index is never mistaken for an empty slot.
        require(max in 0 .. maxSize)
        _buckets = ShortArray(max) { null_Index }
        _entries = ShortArray(max)
    }

    override val count: Int
        get() = _count

    override fun getKey(index: Int): TKey {
        require(index in 0 until _count)
        // Masking reads the short as unsigned; a stored -2 becomes slot 65534.
        return converter.toY(_entries[index].toLong() and 0xffff.toLong())
    }

    override fun getKeyIndex(key: TKey): Int {
        val index = converter.toX(key).toInt()
        require(index in 0 until max)
        val i = _buckets[index]
        return if (i == null_Index) -1 else i.toInt() and 0xffff
    }

    // Returns the existing entry index, -(newIndex + 1) for an added key, or Int.MIN_VALUE if adding is refused.
    override fun getOrAdd(key: TKey, strategy: IGetOrAddStrategy?): Int {
        val index = converter.toX(key).toInt()
        require(index in 0 until max)

        val i = _buckets[index]
        return if (i == null_Index) {
            if (strategy != null && !strategy.canAdd()) {
                Int.MIN_VALUE
            }
            else {
                // Post-increment gives the new entry the old count, so the first key gets entry 0.
                val entryIndex = _count++
                _buckets[index] = entryIndex.toShort()
                _entries[entryIndex] = index.toShort()
                -(entryIndex + 1)
            }
        }
        else
            i.toInt() and 0xffff
    }

    override fun add(key: TKey): Int {
        val index = converter.toX(key).toInt()
        require(index in 0 until max)
        // Unlike getOrAdd, a key that is already present is rejected here instead of being looked
        // up.
        require(_buckets[index] == null_Index)

        val entryIndex = _count++
        _buckets[index] = entryIndex.toShort()
        _entries[entryIndex] = index.toShort()
        return entryIndex
    }

    companion object {
        const val maxSize = 0xffff
        private const val null_Index: Short = -1
    }
}
