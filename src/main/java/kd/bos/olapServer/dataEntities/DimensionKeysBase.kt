/*
 * Gives cube-backed dimension key sets value semantics. Keys are member indexes by dimension
 * position; they are compared element by element, hashed by XOR of member hash codes, and printed
 * as name=member pairs.
 */
package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.metadata.Cube

abstract class DimensionKeysBase(cube: Cube) : IDimensionKeys {
    private val dims = cube.dimensions

    override fun equals(other: Any?): Boolean {
        // The smart cast to IDimensionKeys makes this call resolve to the typed overload below
        // instead of recursing.
        return other is IDimensionKeys && this.equals(other)
    }

    override val count: Int get() = dims.count

    open fun equals(other: IDimensionKeys): Boolean {
        return other.count == this.count &&
                (0 until this.count).all { i -> other[i] == this[i] }
    }

    override fun hashCode(): Int {
        // Assumes at least one dimension, and that each key is a valid member index of its
        // dimension.
        var code = dims[0].members[this[0]].hashCode()
        val cnt = this.count
        for (i in 1 until cnt) {
            val code2 = dims[i].members[this[i]].hashCode()
            if (code2 != 0) code = code.xor(code2)
        }
        return code
    }

    override fun toString(): String {
        val sb = StringBuilder()
        for (i in 0..<this.count) {
            val dim = dims[i]
            val m = this[i]
            val memberName = if (0 <= m && m < dim.members.count) dim.members.get(m).name else "<Error>"

            val t = (if (dim.position > 0) ", " else "") + "${dim.name}=${memberName}"
            sb.append(t)
        }
        return sb.toString()
    }
}
