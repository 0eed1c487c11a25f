/*
 * Provides a key object with no usable contents: reading its count or any dimension value throws
 * NotSupportedException.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataEntities.IDimensionKeys

internal object EmptyDimensionKeys : IDimensionKeys {
    override val count: Int
        get() = throw NotSupportedException()

    override fun get(dimensionIndex: Int): Int {
        throw NotSupportedException()
    }
}
