/*
 * Stores arbitrary values as one int per slot: 0 for null, a directly encoded value passed through
 * setTrue(31), or a positive heap position of bytes the encoding left in encodeContext. The sign
 * of encode's result picks between the last two, and only positive slot values are treated as heap
 * blocks to free or reuse. force flushes the index list and the heap when each is an
 * IDataContainer.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.common.setTrue
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableListInt

class MutableCanSetListAny(listInt: IMutableCanSetListInt, heap: IMutableHeapByte, encoding: IEncoding) :
        AbstractImmutableListAny<IMutableCanSetListInt, IMutableHeapByte>(listInt, heap, encoding), IMutableCanSetList<Any?>, IDataContainer {

    class MutableCanSetListInt(metadata: ListMetadata) : MutableListInt(metadata) {
        /**
         * Rounds up in tiers after adding 24. For example, validCount 100 gives 1000, 1000 gives
         * 131048, and 300000 gives 8688584.
         */
        override fun getMinSize(validCount: Int): Int {
            val newSize = validCount + 24
            val size = when (newSize) {
                in 0 until 1024 -> 1024
                in 1024 until 131072 -> 131072
                in 131072 until 262144 -> 262144
                else -> validCount + 8388608
            }
            return size - 24
        }

        override fun clone(): MutableCanSetListInt {
            // Returns itself while the metadata version is unchanged, otherwise a fresh instance
            // over the same metadata.
            return if (_initVersion == metadata.version) this else MutableCanSetListInt(metadata)
        }
    }

    override fun add(value: Any?): Int {
        if (value === undefined || value == null) {
            return listInt.add(0)
        }
        else {
            val intValue = encoding.encode(value, encodeContext)
            if (intValue < 0) {
                val position = heap.update(0, encodeContext.current, encodeContext.len)
                return listInt.add(position)
            }
            else {
                return listInt.add(intValue.setTrue(31))
            }
        }
    }

    override fun set(index: Int, value: Any?) {
        // Null frees any heap block the slot held before writing 0, while undefined leaves the
        // slot unchanged.
        if (value == null) {
            val oldValue = listInt[index]
            if (oldValue > 0) {
                heap.remove(oldValue)
            }
            listInt[index] = 0
        }
        else if (value !== undefined) {
            val intValue = encoding.encode(value, encodeContext)
            if (intValue < 0) {
                // A non-positive old slot has no heap block, so 0 is passed to update as the
                // previous position.
                val oldPosition = listInt[index].let { if(it < 0) 0 else it }
                val position = heap.update(oldPosition, encodeContext.current, encodeContext.len)
                listInt[index] = position
            }
            else {
                val oldValue = listInt[index]
                if (oldValue > 0) {
                    heap.remove(oldValue)
                }
                listInt[index] = intValue.setTrue(31)
            }
        }
    }

    override fun force() {
        (listInt as? IDataContainer)?.force()
        (heap as? IDataContainer)?.force()
    }
}
