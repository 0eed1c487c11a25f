/*
 * Boolean list on AbstractMutableListBoolean, backed by an appendable MutableListLong over the
 * same metadata. force() stores remCount and lastValue in the metadata, flushes it, then flushes
 * the long list.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable

import kd.bos.olapServer.collections.AbstractMutableListBoolean
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListBoolean
import kd.bos.olapServer.collections.IMutableListLong

open class MutableListBoolean(private val metadata: ListBooleanMetadata) : AbstractMutableListBoolean(
    metadata.remCount,
    MutableListLong(metadata) as IMutableListLong,
    metadata.lastValue), IMutableListBoolean, IDataContainer {


    override fun force() {
        metadata.remCount = remCount
        metadata.lastValue = lastValue
        metadata.force()

        (longList as? IDataContainer)?.force()
    }

    /**
     * Closes the metadata before the long list, the reverse of the settable variant.
     */
    override fun close() {
        metadata.close()
        (longList as? Closeable)?.close()
    }
}
