/*
 * Read-only list that pairs an int index list with a heap and an encoding. clone needs the index
 * list to be ICloneable and to return an IImmutableListInt, otherwise it throws
 * NotSupportedException; the heap is cloned and the encoding is shared.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.NotSupportedException

class ImmutableListAny(listInt: IImmutableListInt, heap: ImmutableHeapByte, encoding: IEncoding) :
        AbstractImmutableListAny<IImmutableListInt, ImmutableHeapByte>(listInt, heap, encoding), ICloneable<ImmutableListAny> {
    override fun clone(): ImmutableListAny {
        val source = this.listInt
        if (source !is ICloneable<*>) {
            throw NotSupportedException("$source not support ICloneable.")
        }
        val o = source.clone()
        val newIndexes = o as? IImmutableListInt
                ?: throw NotSupportedException("$source clone() not override.")
        return ImmutableListAny(newIndexes, this.heap.clone(), this.encoding)
    }
}
