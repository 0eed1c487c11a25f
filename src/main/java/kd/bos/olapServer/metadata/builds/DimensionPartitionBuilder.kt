/*
 * Stores a partition's dimension names as one comma-joined string field on an XObject and exposes
 * them as an array through a cache. Both constructors call PartitionBuilder.select on the new
 * builder. Writing the string always clears the cache, so the next array read splits the string
 * again.
 */
package kd.bos.olapServer.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonSetter

import kd.bos.olapServer.metadata.PartitionMetadata
import kd.bos.olapServer.metadata.xObjectStorages.XObject
import kd.bos.olapServer.metadata.xObjectStorages.XSystemFieldContainer

class DimensionPartitionBuilder(x: XObject) : PartitionBuilder(x) {

    companion object {
        val DIMENSIONS_FIELD = XSystemFieldContainer.registerStringField("dimensions", 301)
    }

    @JsonCreator
    constructor() : this(XObject()) {
        PartitionBuilder.select(this)
    }

    constructor(source: PartitionMetadata) : this(XObject()) {
        XObject.loading(x, source.xId) {
            PartitionBuilder.select(this@DimensionPartitionBuilder)
            dimensionsString = source.partitionDimensions.joinToString(",") { it.name }
        }
    }

    private var _dimensionsArrayCache: Array<String>? = null

    @get:JsonGetter("dimensions")
    @set:JsonSetter("dimensions")
    var dimensions: Array<String>
        get() {
            if (_dimensionsArrayCache == null) {
                val dimStr = dimensionsString
                // A null or empty string gives an empty array; "A,B" gives ["A","B"].
                _dimensionsArrayCache = if (dimStr.isNullOrEmpty()) emptyArray() else dimStr.split(',').toTypedArray()
            }
            return _dimensionsArrayCache!!
        }
        set(value) {
            _dimensionsArrayCache = value
            // An empty array is stored as null, which reads back as an empty array.
            dimensionsString = if (value.isEmpty()) null else value.joinToString(",")
        }

    private var dimensionsString: String?
        get() = x.getValueWithNull(DIMENSIONS_FIELD) as String?
        set(value) {
            x.setValue(DIMENSIONS_FIELD, value)
            // This also runs from the dimensions setter, so the array cached there is dropped and
            // the next read rebuilds it from the string.
            _dimensionsArrayCache = null
        }
}
