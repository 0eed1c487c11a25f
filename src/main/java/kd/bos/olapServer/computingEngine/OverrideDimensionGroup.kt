/*
 * Identifies a set of overridden dimension indexes. Equality and hashing use the array contents,
 * so groups from different override data compare equal when they override the same dimensions.
 */
package kd.bos.olapServer.computingEngine

class OverrideDimensionGroup(private val _overrideDimensions : IntArray)
        {

    val overrideDimensionIndexes : IntArray get() {
        return _overrideDimensions
    }

    val overrideCount : Int get() {
        return _overrideDimensions.size
    }

    override fun hashCode(): Int {
        return _overrideDimensions.contentHashCode()
    }

    override fun equals(other: Any?): Boolean {
        return if (other is OverrideDimensionGroup) {
            _overrideDimensions.contentEquals(other._overrideDimensions)
        } else false
    }

    /**
     * Assumes ascending indexes: [1, 3] prints "*1*3", with one '*' for each skipped dimension.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        var pos = 0
        for (element in _overrideDimensions) {
            for (j in pos until element) {
                sb.append('*')
            }
            sb.append(element.toString())
            pos = element + 1
        }
        return sb.toString()
    }
}
