/*
 * Builds the adapter that matches a range's element byte size: sizes 1 to 4 pick the one- to
 * four-byte adapters, and any other size throws a runtime exception from Res.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.dataEntities.DynamicSizeRangeCollectionT
import kd.bos.olapServer.tools.Res

class DynamicIntAdapterCollection : DynamicSizeRangeCollectionT<DynamicIntAdapter>() {

    override fun createRange(start: Int, length: Int, elementByteSize: Int, position: Long): DynamicIntAdapter {
        return when (elementByteSize) {
            1 -> DynamicIntAdapter1(start, length)
            2 -> DynamicIntAdapter2(start, length)
            3 -> DynamicIntAdapter3(start, length)
            4 -> DynamicIntAdapter4(start, length)
            else -> throw Res.getRuntimeException(Res.commonException_4, elementByteSize)
        }
    }
}
