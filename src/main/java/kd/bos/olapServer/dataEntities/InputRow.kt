/*
 * Builds one input row against a cube. Keys start at -1 and measure values at the undefined
 * sentinel. The name-based setters resolve dimensions, members and measures through the cube into
 * positions, and reset restores both initial states so the row can be reused. keys and values
 * expose the live inner objects rather than copies, so they reflect later setter calls. The nested
 * key class supplies equality and hashing, and toString prints dimension pairs and then measure
 * pairs.
 */
package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member

class InputRow(private val cube: Cube) : IInputRow {
    private val keysObj = DimensionKeys(kotlin.IntArray(cube.dimensions.count) { -1 }, cube)
    private val valuesObj = MeasureValues(Array(cube.measures.count) { undefined })

    override fun setDimensionValue(dimensionName: String, memberName: String) {
        val dim = cube.dimensions[dimensionName]
        val member = dim.members[memberName]
        this.setDimensionValue(dim, member)
    }

    fun setDimensionValue(dimension: Dimension, member: Member) {
        this.keysObj.keys[dimension.position] = member.position
    }

    override fun setDimensionValue(dimensionIndex: Int, memberIndex: Int) {
        // Unlike the name overload, memberIndex is stored without any check against the
        // dimension's member count.
        this.keysObj.keys[dimensionIndex] = memberIndex
    }

    override fun setMeasureValue(measureName: String, value: Any?) {
        val measure = cube.measures[measureName]
        setMeasureValue(measure, value)
    }

    fun setMeasureValue(measure: Measure, value: Any?) {
        valuesObj.values[measure.position] = value
    }

    fun setMeasureValue(measureIndex: Int, value: Any?) {
        valuesObj.values[measureIndex] = value
    }

    fun reset() {
        keysObj.reset();
        valuesObj.reset();
    }

    override val keys: IDimensionKeys get() = this.keysObj
    override val values: IMeasureValues get() = this.valuesObj

    override fun getDimensionName(dimensionIndex: Int) = cube.dimensions[dimensionIndex].name
    /**
     * An unset dimension still holds -1 here, and that value is used as a member index as is.
     */
    override fun getMemberName(dimensionIndex: Int) = cube.dimensions[dimensionIndex].members[keysObj.keys[dimensionIndex]].name
    override fun getMeasureName(measureIndex: Int) = cube.measures[measureIndex].name

    private class DimensionKeys(val keys: IntArray, private val cube: Cube) : IDimensionKeys {
        override val count: Int
            get() = this.keys.size

        override fun get(dimensionIndex: Int): Int {
            return keys[dimensionIndex]
        }

        fun reset() {
            keys.fill(-1)
        }

        override fun equals(other: Any?): Boolean {
            // Equal to any IDimensionKeys with the same count and the same member index at each
            // position.
            return other is IDimensionKeys && other.count == keys.size && keys.indices.all { i -> other[i] == this[i] }
        }

        override fun hashCode(): Int {
            // Hashing is delegated to the cube and computed from the raw key array.
            return this.cube.getKeyHashcode(this.keys)
        }

        override fun toString(): String {
            return this.addTo(StringBuilder()).toString()
        }

        fun addTo(sb: StringBuilder): StringBuilder {
            for (dim in cube.dimensions) {
                val m = this.get(dim.position)
                // Out-of-range indexes, including the unset -1, print as <Error> instead of
                // throwing.
                val memberName = if (0 <= m && m < dim.members.count) dim.members[m].name else "<Error>"
                val t = (if (dim.position > 0) ", " else "") + dim.name + '=' + memberName
                sb.append(t)
            }
            return sb
        }
    }

    class MeasureValues(internal val values: Array<Any?>) : IMeasureValues {
        override val count: Int
            get() = this.values.size

        override fun get(measureIndex: Int): Any? {
            return values[measureIndex]
        }

        fun reset() {
            // Refilling the same array keeps valid the values object already handed out through
            // the values property.
            values.fill(undefined)
        }

        override fun toString(): String {
            return values.contentToString()
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        keysObj.addTo(sb)
        for (measure in cube.measures) {
            // Null measure values print as "null"; the undefined sentinel prints through its own
            // toString.
            sb.append(", ", measure.name, '=', valuesObj.get(measure.position)
                    ?.toString() ?: "null")
        }
        return sb.toString()
    }
}
