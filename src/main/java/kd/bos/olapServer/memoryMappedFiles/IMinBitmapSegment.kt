/*
 * The contract for one segment of a min bitmap that holds long values. It can be rebound to a
 * mapped buffer at an offset and flushed.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.nio.MappedByteBuffer

internal interface IMinBitmapSegment {
    fun add(value: Long): Int

    fun get(index: Int): Long

    val shouldUpgrade: Boolean

    val count: Int

    fun updateLastValue(lastValue: Long)

    val segmentEntry: MinBitmapIndexEntry

    fun reset(buffer: MappedByteBuffer, offset: Int)

    fun force(includeMetadata: Boolean = true)
}
