/*
 * Describes an override of a cube coordinate: for each dimension index, `get` gives either a
 * member position to use or -1 for "not overridden". `createOverrideData` parses a text spec such
 * as "Dim.Member,Dim2@Member2" into either a single-override or a multi-override instance.
 * Subclasses supply the per-dimension values, the count of dimension slots and the override count.
 * `toString` renders every slot with its member name for diagnostics.
 */
package kd.bos.olapServer.computingEngine

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.DimensionCollection
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

abstract class OverrideData : IDimensionFilterCollection {

    /**
     * Returns the member position for the dimension at this index; any negative value means no
     * member is substituted there.
     */
    abstract operator fun get(dimensionIndex: Int) : Int

    abstract fun createOverrideDimensionGroup(): OverrideDimensionGroup

    abstract val dimensions : DimensionCollection

    /**
     * Number of dimension slots; `toString` walks indexes 0 until `count`.
     */
    abstract val count : Int

    abstract val overrideCount : Int

    /**
     * A non-negative position is shown with its member name, e.g. position 3 whose member is "Q1"
     * gives "3(Q1)"; a negative value is printed bare, e.g. "-1".
     */
    private fun getWithMemberName(index: Int): String {
        val memberPosition = get(index)
        return if (memberPosition >= 0) (memberPosition.toString() + "(" + dimensions.get(index).members[memberPosition].name + ")") else memberPosition.toString()
    }

    companion object {

        /**
         * Each comma-separated unit either names a dimension and member, or names only a member of
         * `mainDimension`. A spec holding exactly one member-only unit returns
         * `OverrideSingleData`. Every other spec, including a single "Dim.Member" unit, builds
         * `OverrideMultiData`. In that case a later unit for the same dimension overwrites an
         * earlier one.
         */
        fun createOverrideData(cube: Cube, dimAndMember: String, mainDimension: Dimension?): OverrideData {

            val dimMembers = dimAndMember.split(",")
            val dims = cube.dimensions
            // -1 marks a dimension that is not overridden
            val overrideArray = IntArray(dims.count) {-1}
            for (unit in dimMembers) {
                val dimOrMember = parseSplitData(unit)
                if (dimOrMember.size == 1) {
                    // Member-only units need a main dimension; after this line the compiler treats
                    // `mainDimension` as non-null.
                    mainDimension?: throw Res.getRuntimeException(Res.computingScopeException_1, dimOrMember[0])
                    if (dimMembers.size == 1) {
                        val m = mainDimension.members[dimOrMember[0]]
                        return OverrideSingleData(dims, mainDimension.position, m.position)
                    } else {
                        overrideArray[mainDimension.position] = mainDimension.members[dimOrMember[0]].position
                    }
                } else if (dimOrMember.size == 2) {
                    val dim = dims[dimOrMember[0]]
                    overrideArray[dim.position] = dim.members[dimOrMember[1]].position
                } else {
                    // Three or more parts, e.g. "a.b.c", are rejected.
                    throw Res.getRuntimeException(Res.overrideDataException_1, dimOrMember)
                }
            }
            // The override count passed here is the number of units in the spec, not a count of
            // the filled slots.
            return OverrideMultiData(dims, overrideArray, dimMembers.size)
        }

        // Splits "dim@member" or "@member" on '@', otherwise splits on '.'
        fun parseSplitData(unit: String): List<String> {
            // "@m" gives [m] and "d@m" gives [d, m]; "a@b@c", "@", "d@" and "@" followed by
            // nothing all throw. The whole unit is trimmed before splitting, but the parts are
            // not.
            val list: List<String>
            if (unit.contains("@")) {
                val data = unit.trim().split("@")
                if(data.size > 2){
                    throw Res.getRuntimeException(Res.overrideDataException_2, unit)
                }else if(data[0].isNullOrEmpty()){
                    if(!data[1].isNullOrEmpty()){
                        list = arrayListOf(data[1])
                    }else
                        throw Res.getRuntimeException(Res.overrideDataException_2, unit)
                }else if(data[1].isNullOrEmpty()){
                    throw Res.getRuntimeException(Res.overrideDataException_2, unit)
                }else
                    list = data
            } else {
                list = unit.trim().split(".")
            }
            return list
        }
    }

    /**
     * Example output for three dimensions: "[0(A), -1, 2(B)]".
     */
    override fun toString(): String {
        val buffer = StringBuilder(count * 3 + 2)
        buffer.append("[")
        if (buffer.isNotEmpty()) buffer.append(getWithMemberName(0))
        var i = 1
        while (i < count) {
            buffer.append(", ")
            buffer.append(getWithMemberName(i))
            ++i
        }

        buffer.append("]")
        return buffer.toString()
    }
}
