/*
 * Answers lookups by segment number over a sorted list of packed 64-bit entries, each holding a
 * segment index in its top 16 bits plus a data position, bitmap flag, front empty count and valid
 * count. Lookups go through getInnerIndex, which returns the list slot of a matching segment or
 * -(insertion point + 1) when the segment is absent. It also remembers the gap it last landed in,
 * so nearby lookups skip the search. fillSegmentEntry decodes a hit, or yields an all-empty entry
 * for a miss, and getValidSegmentEntries returns an iterator that walks stored entries upward from
 * a given segment. The search cache is unsynchronized mutable state; clearCache resets it, and
 * clone resets it when the wrapped list clones to itself.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.Closeable
import java.io.IOException

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.common.setFalse
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IImmutableListSegmentInfo
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinBitmapSegmentEntry

open class MinImmutableListSegmentFacade(
    private val list: IImmutableListSegmentInfo
) : Closeable, ICloneable<MinImmutableListSegmentFacade> {
    /**
     * next() advances before it reads, so the cursor is built one slot before the first entry it
     * should yield. A single entry object is overwritten on every call, so callers must copy it to
     * keep a value.
     */
    inner  class MinBitmapSegmentEntryIterator(
        _innerIndex: Int
    ) {

        private var _innerIndex: Int = 0
        private val _entry: MinBitmapSegmentEntry =
            MinBitmapSegmentEntry(-1, false, 0, 0)

        private var _segmentIndex: Int = -1

        init {
            this._innerIndex = _innerIndex
        }

        /**
         * Returns false and resets entry and segmentIndex to empty values once the cursor passes
         * the last slot or is still negative.
         */
        operator fun next(): Boolean {
            ++_innerIndex
            if (_innerIndex >= 0 && _innerIndex < list.count) {
                val value = list[_innerIndex]
                parseEntry(value, _entry)
                // The segment index sits in the top 16 bits, which parseEntry does not read.
                _segmentIndex = ((value shr 48) and 0xffff).toInt()
                return true
            } else {
                _entry.position = -1
                _entry.isBitmap = false
                _entry.frontEmptyCount = 0
                _entry.validCount = 0
                _segmentIndex = -1
                return false
            }
        }

        val segmentIndex: Int
            get() = _segmentIndex

        val entry: MinBitmapSegmentEntry
            get() = _entry
    }

    /**
     * Cache of the last search. Min is the last target, max is the first stored segment index at
     * or after it (Int.MAX_VALUE past the end), and inner index is the slot max occupies. A min
     * below 0 means the cache is empty.
     */
    private var _cachedRangeMin: Int = -1
    private var _cachedRangeMax: Int = -1
    private var _cachedRangeInnerIndex: Int = -1

    // Reuses the range found by the previous search when the target falls into it
    protected open fun getInnerIndex(target: Int): Int {
        if (_cachedRangeMin < 0) {
            return binarySearch(0, list.count - 1, target)
        }
        // Targets in [min, max) have no entry and share insertion point inner. For example, after
        // searching 5 and landing before segment 9 at slot 3, target 7 returns -4 without a
        // search, and target 9 returns 3.
        if (target >= _cachedRangeMin) {
            if (target < _cachedRangeMax) {
                return -(_cachedRangeInnerIndex + 1)
            }
            if (target == _cachedRangeMax) {
                return _cachedRangeInnerIndex
            }
            // Above the cached range only later slots can match, and below it only earlier ones,
            // so the search bounds shrink accordingly.
            return binarySearch(_cachedRangeInnerIndex + 1, list.count - 1, target)
        }
        return binarySearch(0, _cachedRangeInnerIndex - 1, target)
    }

    /**
     * Returns the slot of target within [low, high], or -(insertion point + 1), and refreshes the
     * cache as a side effect. It halves the range while more than eight slots remain, then scans
     * linearly.
     */
    private fun binarySearch(_low: Int, _high: Int, target: Int): Int {
        var x: Int
        var high = _high
        var low = _low
        _cachedRangeMin = target
        while (low + 8 <= high) {
            val i = (low + high) ushr 1
            val middleValue = list.getSegmentIndex(i)
            if (middleValue < target) {
                low = i + 1
            } else if (middleValue <= target) {
                // On an exact hit the cached range collapses to one value, so only that same
                // target reuses it.
                _cachedRangeMax = _cachedRangeMin
                _cachedRangeInnerIndex = i
                return i
            } else {
                high = i - 1
            }
        }
        x = low
        while (true) {
            if (x > high) {
                break
            }
            val value = list.getSegmentIndex(x)
            if (value < target) {
                x++
            } else {
                _cachedRangeMax = value
                if (value == target) {
                    _cachedRangeInnerIndex = x
                    return x
                }
                break
            }
        }
        // The scan ran past high without meeting a larger value, so the upper bound comes from the
        // next slot, which lies outside the searched range, or is Int.MAX_VALUE past the list end.
        if (x > high) {
            _cachedRangeMax = if (x < list.count) list.getSegmentIndex(x) else Int.MAX_VALUE
        }
        _cachedRangeInnerIndex = x
        return -(x + 1)
    }

    /**
     * A missing segment decodes as fully empty rather than failing.
     */
    fun fillSegmentEntry(segmentIndex: Int, entry: MinBitmapSegmentEntry) {
        val innerIndex = getInnerIndex(segmentIndex)
        if (innerIndex >= 0) {
            parseEntry(list[innerIndex], entry)
        } else {
            parseEmptyEntry(entry)
        }
    }

    // Bits 16..47: position (its bit 31 flags a bitmap), bits 8..15: front empty count, bits 0..7: valid count - 1
    private fun parseEntry(value: Long, entry: MinBitmapSegmentEntry) {
        val position = (value and 0xffffffff0000L) shr 16
        entry.isBitmap = position.getBit(32 - 1)
        entry.position = position.setFalse(32 - 1)
        entry.frontEmptyCount = ((value and 0xff00L) shr 8).toInt()
        entry.validCount = (value and 0xffL).toInt() + 1
    }

    private fun parseEmptyEntry(entry: MinBitmapSegmentEntry) {
        entry.position = -1
        entry.isBitmap = false
        // With 256 front empties and no valid values, every offset in the segment reads as empty.
        entry.frontEmptyCount = 256
        entry.validCount = 0
    }

    /**
     * Decodes the final stored entry, which is the highest segment index in the sorted list. An
     * empty list gives -1 and an entry with position -1.
     */
    fun getLastSegmentEntry(): Pair<Int, MinBitmapSegmentEntry> {
        val entry = MinBitmapSegmentEntry(-1, false, 0, 0)
        if (list.count > 0) {
            val value = list.get(list.count - 1)
            parseEntry(value, entry)
            return Pair(((value shr 48) and 0xffffL).toInt(), entry)
        }
        return Pair(-1, entry)
    }

    val lastSegmentIndex: Int get() {
        return if (list.count > 0) list.getSegmentIndex(list.count - 1) else -1
    }

    val secondLastSegmentIndex: Int get() {
        return if (list.count > 1) list.getSegmentIndex(list.count - 2) else -1
    }

    /**
     * A negative result is the encoded insertion point from getInnerIndex, not a position.
     */
    fun getPosition(index: Int): Int {


        return getInnerIndex(index).let {
            if (it < 0) it else list.getPosition(it)
        }
    }

    /**
     * Moves to the slot just before the first entry with segment index >= start. A miss encoded as
     * -(p + 1) becomes p - 1 and a hit at i becomes i - 1, so the iterator's first next() lands on
     * that entry.
     */
    fun getValidSegmentEntries(start: Int): MinBitmapSegmentEntryIterator {

        require(start >= 0)

        var _innerIndex = getInnerIndex(start)

        _innerIndex = if (_innerIndex < 0) -_innerIndex - 2 else --_innerIndex

        return MinBitmapSegmentEntryIterator(_innerIndex)
    }


    protected fun clearCache() {
        _cachedRangeMin = -1
        _cachedRangeMax = -1
        _cachedRangeInnerIndex = -1


    }

    /**
     * If the wrapped list returns itself as its clone, this facade is reused with its cache reset;
     * otherwise a new facade with an empty cache wraps the copy. A list that is not cloneable
     * fails with NotSupportedException.
     */
    override fun clone(): MinImmutableListSegmentFacade {
        val cloneable = list as? ICloneable<*>
            ?: throw NotSupportedException("$list not support ICloneable.")
        val newList = cloneable.clone() as? IImmutableListSegmentInfo
            ?: throw NotSupportedException("$list clone() not override.")
        return if (newList === list) {
            clearCache()
            this
        } else {
            MinImmutableListSegmentFacade(newList)
        }
    }

    @Throws(IOException::class)
    override fun close() {
        (list as? Closeable)?.close()
    }

    /**
     * Counts stored entries, that is, segments holding data, not individual values.
     */
    val validCount: Int
        get() = list.count

}
