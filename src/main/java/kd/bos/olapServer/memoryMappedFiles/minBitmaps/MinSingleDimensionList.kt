/*
 * Stores one member index per row of a dimension as one bitmap per member, where bit k of long n
 * is set when row n * 64 + k holds that member. Rows of the current 64-row block collect in
 * lastValues, one long per member. They are written to the member bitmaps when the block fills or
 * on force. Bitmaps are fetched lazily through the getBitmap callback and cached in memberBitmaps.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.getBit
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

/**
 * 压缩表
 */
internal class MinSingleDimensionList(
    private val dimension: Dimension, count: Int,
    private val getBitmap: (Dimension, Member) -> IMinMutableBitmap,
) : IMutableListInt, IDataContainer {

    private val memberCount: Int = dimension.members.count
    private val lastValues: LongArray = LongArray(memberCount)
    private val memberBitmaps: Array<IMinMutableBitmap?> = arrayOfNulls(memberCount)

    private var remCount: Int
    private var needReadLastValue: Boolean

    private var _count: Int = count
    override val count: Int get() = _count

    init {
        // When the list is reopened inside a block, the rows already there have their bits in the
        // bitmaps. For example, count 130 leaves remCount 2, and long 2 is merged into lastValues
        // as each member's bitmap is first loaded.
        remCount = _count % 64
        needReadLastValue = remCount != 0
    }

    override fun add(value: Int): Int {
        require(0 <= value && value < memberCount)
        lastValues[value] = lastValues[value] or (1L shl remCount)
        remCount++
        if (remCount == 64) {
            putAndResetLastValues()
        }
        // Returns the index of the new row. On the 64th row the flush runs before the increment,
        // so _count / 64 still names the full block; for example, _count 63 flushes long 0.
        return  _count++
    }

    override fun get(index: Int): Int {
        require(0 <= index && index < _count)
        val longIndex = index / 64
        val bitIndex = index % 64
        // Rows in the unfinished block are read from lastValues, loading each bitmap first while
        // stored bits may still be missing.
        if (longIndex == _count / 64) {
            for (i in 0 until memberCount) {
                if (needReadLastValue) getBitmap(i)
                val longValue = lastValues[i]
                if (longValue != 0L && longValue.getBit(bitIndex)) {
                    return i
                }
            }
        } else {
            for (i in 0 until memberCount) {
                val longValue = getBitmap(i)[longIndex]
                if (longValue != 0L && longValue.getBit(bitIndex)) {
                    return i
                }
            }
        }
        println(dimension.name)
        throw Res.getRuntimeException(Res.commonException_6, index)
    }

    private fun getBitmap(index: Int) : IMinMutableBitmap {
        val bitmap = memberBitmaps[index] ?: getBitmap.invoke(dimension, dimension.members[index]).also { memberBitmaps[index] = it }
        val longIndex = _count / 64
        if (needReadLastValue) lastValues[index] = (lastValues[index] or bitmap[longIndex])
        return bitmap
    }

    private fun putAndResetLastValues() {
        val longIndex = _count / 64
        for (i in 0 until memberCount) {
            if (lastValues[i] != 0L) {
                (memberBitmaps[i] ?: getBitmap(i)).update(longIndex, lastValues[i])
                lastValues[i] = 0L
            }
        }
        needReadLastValue = false
        remCount = 0
    }

    private fun updateLastValues() {
        if (remCount > 0) {
            val longIndex = _count / 64
            for (i in 0 until memberCount) {
                if (lastValues[i] != 0L) {
                    (memberBitmaps[i] ?: getBitmap(i)).update(longIndex, lastValues[i])
                }
            }
        }
    }

    override fun force() {
        // The partial block is written without clearing lastValues, so later adds keep
        // accumulating into the same longs.
        updateLastValues()
        for (memberBitmap in memberBitmaps) (memberBitmap as? IDataContainer)?.force()
    }

    override fun close() {
        // Pending bits in lastValues are written by force, not here.
        for (memberBitmap in memberBitmaps) (memberBitmap as? Closeable)?.close()
    }
}
