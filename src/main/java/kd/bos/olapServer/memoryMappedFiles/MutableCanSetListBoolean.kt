/*
 * Boolean list built on AbstractMutableListBoolean, which is given a settable long list over the
 * same metadata plus the saved remCount and lastValue. force() persists that state, and close()
 * shuts the long list before the metadata.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.io.Closeable

import kd.bos.olapServer.collections.AbstractMutableListBoolean
import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetListBoolean
import kd.bos.olapServer.collections.IMutableListLong

class MutableCanSetListBoolean(private val metadata: ListBooleanMetadata) : AbstractMutableListBoolean(
    metadata.remCount,
    MutableCanSetListLong(metadata) as IMutableListLong,
    metadata.lastValue), IMutableCanSetListBoolean, IDataContainer, ICloneable<MutableCanSetListBoolean> {


    /**
     * The boolean state is copied into the metadata before it is flushed. The long list then
     * flushes its own count and version.
     */
    override fun force() {
        metadata.remCount = remCount
        metadata.lastValue = lastValue
        metadata.force()

        (longList as? IDataContainer)?.force()
    }

    override fun close() {
        (longList as? Closeable)?.close()
        metadata.close()
    }

    override fun clone(): MutableCanSetListBoolean {

        // Always a new instance that reads remCount and lastValue as force() last stored them, so
        // unflushed changes are not carried over.
        return MutableCanSetListBoolean(metadata)
    }
}
