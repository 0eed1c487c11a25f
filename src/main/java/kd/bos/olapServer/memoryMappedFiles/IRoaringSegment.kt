/*
 * The contract for one segment of a roaring bitmap that stores booleans by index. It can be
 * rebound to a mapped buffer at an offset and flushed.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.nio.MappedByteBuffer

internal interface IRoaringSegment {
    fun add(value: Boolean): Int

    operator fun get(index: Int): Boolean

    val shouldUpgrade: Boolean

    val _offset: Int

    val count: Int

    val segmentEntry: SegmentEntry

    fun reset(buffer: MappedByteBuffer, offset: Int)

    fun force(includeMetadata: Boolean = true)
}
