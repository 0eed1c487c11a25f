package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable
import java.util.BitSet

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IListEqualEx
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

/**
 * Stores each row as one set bit per (dimension, member) bitmap. Row r lives in word r/64 at bit
 * r%64, so a row is found by testing one bitmap per dimension.
 */
open internal class MinDimensionKeysList(private val _cube:Cube, private var _count:Int
        , private val _getBitmap:(Dimension, Member) -> IMinMutableBitmap): IMutableList<IDimensionKeys>
        , IListEqualEx<IDimensionKeys>, IDataContainer {

    /**
     * When the list is reopened with a partial last word, that word already holds stored bits,
     * which must be merged into _lastValues before it is read or rewritten.
     */
    private var _needReadLastValue = _count % 64 != 0
    private val _dimStartIndex = IntArray(_cube.dimensions.count)
    private var _remCount: Int
    private val _lastValues: LongArray
    private val _memberBitmaps: Array<IMinMutableBitmap?>
    private val _dirtyMembers: IntArray
    private var _dirtyStart: Int = 0
    private var _dirtySize: Int = 0
    private val _forceMembersSet: BitSet
    private val _smallMembersUpdateMode: Boolean

    init {
        _remCount = _count % 64
        var membersCount = 0
        for (i in _dimStartIndex.indices) {
            val dim = _cube.dimensions[i]
            _dimStartIndex[i] = membersCount
            membersCount += dim.members.count
        }
        _lastValues = LongArray(membersCount)
        _memberBitmaps = arrayOfNulls<IMinMutableBitmap>(membersCount)
        // Word-level flushes scan every member when the total member count is below 256 per
        // dimension, and otherwise track only the members touched since the last flush. For
        // example, 3 dimensions give a threshold of 768 members.
        _smallMembersUpdateMode = membersCount < _dimStartIndex.size * 64 * 4
        if(_smallMembersUpdateMode) {
            _dirtyMembers = IntArray(0)
            _forceMembersSet = BitSet()
        } else {
            // Each add writes exactly one entry per dimension, and a flush happens every 64 adds,
            // so 64 entries per dimension are enough.
            _dirtyMembers = IntArray(_dimStartIndex.size * 64)
            _forceMembersSet = BitSet(membersCount)
        }
    }

    override fun add(value: IDimensionKeys): Int {
        val lastValues = this._lastValues
        for(i in 0.rangeTo(value.count-1)) {
            val memberIndex = _dimStartIndex[i] + value[i]
            // Buffers the row's bit in the in-memory partial word. Nothing reaches the bitmap
            // until the word fills or force() runs.
            lastValues[memberIndex] = lastValues[memberIndex] or (1L shl _remCount)
            if(!_smallMembersUpdateMode) {
                // Entries are appended in dimension order, so entry j belongs to dimension j %
                // dimCount relative to the start.
                _dirtyMembers[_dirtySize++] = memberIndex
            }
        }

        _remCount++
        if(_remCount == 64) {
            putAndResetLastValues()
        }
        return _count++
    }

    override val count: Int
        get() = _count

    /**
     * Bitmaps are opened lazily. The flat index is mapped back to its dimension by finding the
     * last dimension whose start index is at or below it.
     */
    private fun getBitmap(index: Int): IMinMutableBitmap {
        var bitmap = _memberBitmaps[index]
        if(bitmap == null) {
            var dim: Dimension? = null
            var member: Member? = null
            for(i in _dimStartIndex.size -1 downTo 0) {
                if(index >= _dimStartIndex[i]) {
                    dim = _cube.dimensions[i]
                    member = dim.members[index - _dimStartIndex[i]]
                    break
                }
            }
            if(dim == null || member == null)
                throw Res.getRuntimeException(Res.minDimensionKeysListException_1, index)

            bitmap = _getBitmap(dim, member)
            _memberBitmaps[index] = bitmap
            // merge the already stored bits of the current partial word
                val longIndex = _count / 64
                // Only needed for the word that was partial when the list was opened; after the
                // first full flush the flag is cleared.
                if(_needReadLastValue) {
                    _lastValues[index] = _lastValues[index] or bitmap.get(longIndex)
                }
        }
        return bitmap
    }

    private fun putAndResetLastValues() {
        val longIndex = _count / 64
        val lastValues = _lastValues
        val memberBitmaps = _memberBitmaps
        if(_smallMembersUpdateMode) {
            for(i in lastValues.indices) {
                if(lastValues[i] != 0L) {
                    val bitmap = memberBitmaps[i] ?: getBitmap(i)
                    bitmap.update(longIndex, lastValues[i])
                    lastValues[i] = 0L
                }
            }
        } else {
            val dimSize = _dimStartIndex.size
            val dirtyMembers = this._dirtyMembers
            val dirtyArraySize = _dirtySize
            for(dimIndex in 0.rangeTo(dimSize-1)) {
                // Walks only this dimension's entries. The same member can appear more than once,
                // and zeroing lastValues after the first update makes later repeats skip.
                for(j in (_dirtyStart + dimIndex).rangeTo(dirtyArraySize-1).step(dimSize)) {
                    val i = dirtyMembers[j]
                    if (lastValues[i] != 0L) {
                        val bitmap = memberBitmaps[i] ?: getBitmap(i)
                        bitmap.update(longIndex, lastValues[i])
                        _forceMembersSet.set(i)
                        lastValues[i] = 0L
                    }
                }
            }
            // Entries before _dirtyStart were already written by updateLastValues but were left
            // set, so they are cleared here instead.
            for(i in 0.._dirtyStart-1) {
                lastValues[dirtyMembers[i]] = 0L
            }
            _dirtyStart = 0
            _dirtySize = 0
        }
        _needReadLastValue = false
        _remCount = 0
    }

    /**
     * Writes the partial word without clearing it, so later adds keep accumulating into the same
     * word and rewrite it on the next flush.
     */
    private fun updateLastValues() {
        if(_remCount > 0) {
            if (_remCount >= 64)
                throw Res.getRuntimeException(Res.minDimensionKeysListException_2, _remCount)

            val longIndex = _count/64
            val lastValues = this._lastValues
            if(_smallMembersUpdateMode) {
                for (i in lastValues.indices) {
                    if (lastValues[i] != 0L) {
                        val bitmap = _memberBitmaps[i] ?: getBitmap(i)
                        bitmap.update(longIndex, lastValues[i])
                    }
                }
            } else {
                val dimSize = _dimStartIndex.size
                var lastUpdateMemberIndex = -1
                for (dimIndex in 0.rangeTo(dimSize - 1)) {
                    for (j in (_dirtyStart + dimIndex).rangeTo(_dirtySize-1).step(dimSize)) {
                        val i = _dirtyMembers[j]
                        // Skips consecutive repeats of the same member. Non-adjacent repeats are
                        // harmless because update overwrites the whole word.
                        if (i != lastUpdateMemberIndex && lastValues[i] != 0L) {
                            val bitmap = _memberBitmaps[i] ?: getBitmap(i)
                            bitmap.update(longIndex, lastValues[i])
                            _forceMembersSet.set(i)
                            lastUpdateMemberIndex = i
                        }
                    }
                }
                // Entries already written are not revisited by the next partial flush.
                // putAndResetLastValues still zeroes them.
                _dirtyStart = _dirtySize
            }
        }
    }

    override fun isValueAtIndex(index: Int, value: IDimensionKeys): Boolean {
        val longIndex = index/64
        val bitIndex = index % 64
        // Rows in the current partial word exist only in _lastValues. Any bit at or beyond
        // _remCount in that word is not a row yet.
        if(longIndex == _count / 64) {
            if(bitIndex < _remCount)
                return isValueAtLastValues(bitIndex, value)
            throw Res.getIndexOutOfBoundsException(Res.minDimensionKeysListException_3, index, count)
        }

        for(i in 0 .. (value.count - 1)) {
            val longValue = getBitmap(_dimStartIndex[i] + value[i]).get(longIndex)
            if (longValue == 0L || !longValue.getBit(bitIndex))
                return false
        }

        return true
    }

    private fun isValueAtLastValues(bitIndex: Int, value: IDimensionKeys): Boolean {
        for(i in 0 .. (value.count - 1)) {
            val memberIndex = _dimStartIndex[i] + value[i]
            // Called only to make sure the stored bits of the partial word have been merged before
            // _lastValues is read.
            if(_needReadLastValue) getBitmap(memberIndex)
            val longValue = _lastValues[memberIndex]
            if (longValue == 0L || !longValue.getBit(bitIndex))
                return false
        }
        return true
    }

    override fun get(index: Int): IDimensionKeys {
        // Returns a lazy view, so each dimension value is decoded from the bitmaps on access and
        // is not copied.
        return SimpleDimensionKeys(index, this)
    }

    private fun getDimensionValue(index:Int, dimensionIndex: Int): Int {
        val longIndex = index/64
        val bitIndex = index % 64
        val start = _dimStartIndex[dimensionIndex]
        // The last dimension's members end at the total member count.
        val end = if (dimensionIndex < _dimStartIndex.size - 1) _dimStartIndex[dimensionIndex + 1] else _memberBitmaps.size
        if(longIndex == _count / 64) {
            if (bitIndex < _remCount) {
                for (i in start .. (end - 1)) {
                    if(_needReadLastValue) getBitmap(i)
                    val longValue = _lastValues[i]
                    if (longValue != 0L && longValue.getBit(bitIndex))
                        return i - start
                }
                throw Res.getRuntimeException(Res.commonException_6, index)
            }

            throw Res.getRuntimeException(Res.minDimensionKeysListException_3, index, count)
        }
        for(i in start .. (end - 1)) {
            val longValue = getBitmap(i).get(longIndex)
            if (longValue != 0L && longValue.getBit(bitIndex))
                return i - start
        }

        throw Res.getRuntimeException(Res.commonException_6, index)
    }

    private class SimpleDimensionKeys(private val index: Int
                                      , private val owner: MinDimensionKeysList) : DimensionKeysBase(owner._cube) {

        override fun get(dimensionIndex: Int): Int {
            return owner.getDimensionValue(index, dimensionIndex)
        }

        override fun equals(other: IDimensionKeys): Boolean {
            return other.count == count && owner.isValueAtIndex(index, other)
        }
    }

    override fun force() {
        updateLastValues()
        if(_smallMembersUpdateMode) {
            // Unopened entries are null, and the safe cast skips them.
            for(memberBitMap in _memberBitmaps) {
                (memberBitMap as? IDataContainer)?.force()
            }
        } else {
            // Flushes only the bitmaps updated since the last force, then forgets them.
            var i = _forceMembersSet.nextSetBit(0)
            while (i >= 0) {
                (_memberBitmaps[i] as? IDataContainer)?.force()
                i = _forceMembersSet.nextSetBit(i+1)
            }
            _forceMembersSet.clear()
        }
    }

    override fun close() {
        for(memberBitMap in _memberBitmaps) {
            (memberBitMap as? Closeable)?.close()
        }
    }


}
