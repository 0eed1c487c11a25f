/*
 * Concrete collection whose ranges are plain DynamicSizeRange instances, built by the factory
 * override below.
 */
package kd.bos.olapServer.dataEntities

class DynamicSizeRangeCollection : DynamicSizeRangeCollectionT<DynamicSizeRange>() {
    override fun createRange(start: Int, length: Int, elementByteSize: Int, position: Long): DynamicSizeRange {
        return DynamicSizeRange(start, length, elementByteSize, position)
    }
}
