/*
 * Base for one segment of int values stored in a shared byte buffer, starting at a fixed offset,
 * with each element's byte width set by a DynamicIntAdapter. Subclasses supply indexed reads,
 * appends, range reads, the offset where the following segment begins, and an iterator, because
 * the base iterator throws.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

abstract class RunLengthSegment(
    protected val _buffer: IByteBuffer,
    protected val _offset: Long,
    protected val _currentAdapter: DynamicIntAdapter,
    protected var _count: Int
) : Iterable<Int> {

    abstract operator fun get(index: Int): Int

    val count get() = _count

    abstract fun add(value : Int): RunLengthSegment

    open fun force() {
    }

    val offset get() = _offset

    abstract val nextSegmentOffset: Long

    /**
     * Re-encodes the segment under a new adapter: all values are read into an array first, because
     * the new instance may write over the same bytes. The count short at _offset is then zeroed,
     * and each value is re-added, keeping the segment that add returns.
     */
    fun clone(newAdapter : DynamicIntAdapter): RunLengthSegment {
        val values = IntArray(_count)
        var index = 0
        for (value in this) {
            values[index++] = value
        }

        //将原Segment的Count置0
        _buffer.putShort(_offset, 0)

        //将原Segment的元素复制到新的Segment
        var newSegment = createInstance(newAdapter)
        if (_count > 0) {
            values.forEach { value -> newSegment = newSegment.add(value) }
        }
        return newSegment
    }

    protected abstract fun createInstance(newAdapter: DynamicIntAdapter): RunLengthSegment

    abstract fun batchGet(start : Int, end : Int, result : IntArray, destPos : Int = 0) : Unit

    override fun iterator(): Iterator<Int> {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
