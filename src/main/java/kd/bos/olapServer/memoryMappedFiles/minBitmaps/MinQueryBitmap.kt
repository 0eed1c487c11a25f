/*
 * A read-only query view over a MinImmutableBitmap. It is all zero when the index metadata has no
 * valid entries, and clone rebuilds it from the same metadata only when isDataChanged is true.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IIndexScanner
import kd.bos.olapServer.collections.IQueryBitmap
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

internal class MinQueryBitmap(indexMetadata: ListMetadata, dataMetadata: ListMetadata) :
    MinImmutableBitmap(indexMetadata, dataMetadata), IQueryBitmap {

    override val allValueIsZero: Boolean
        get() = _indexMetadata.validCount == 0

    override val indexScanner: IIndexScanner
        get() = MinIndexScanner(_indexes)

    override fun clone(): MinQueryBitmap {
        return if (isDataChanged()) MinQueryBitmap(_indexMetadata, _dataMetadata) else this
    }
}
