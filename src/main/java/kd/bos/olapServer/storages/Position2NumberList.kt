/*
 * Stores member positions as fixed numbers: add translates each position through the map, creating
 * a number when none exists, and the underlying list keeps that number instead of the position.
 * Reading comes from the parent class, which is built on the same list and map.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.common.NotSupportedException

class Position2NumberList(private val realList: IMutableListInt, private val map: IMutableFixedNumberMap):
        ImmutablePosition2NumberList(realList, map), IMutableListInt, IDataContainer {

    override fun add(value: Int): Int {
        // The value appended to realList is the fixed number, not the position passed in.
        val fixedNumber = map.getOrCreateFixedNumber(value)
        return realList.add(fixedNumber)
    }

    /**
     * The list and the map are each flushed only when they are data containers.
     */
    override fun force() {
        (realList as? IDataContainer)?.force()
        (map as? IDataContainer)?.force()
    }

    public override fun clone(): Position2NumberList {
        // Cloning needs both the list and the map to be ICloneable, with clone() returning the
        // matching type; otherwise NotSupportedException names the part that failed.
        val clonedList = (realList as? ICloneable<*> ?: throw NotSupportedException("$realList not support ICloneable.")).clone() as? IMutableListInt
                ?: throw NotSupportedException("$realList clone() not override.")
        val clonedMap = (map as? ICloneable<*> ?: throw NotSupportedException("$map not support ICloneable.")).clone() as? IMutableFixedNumberMap
                ?: throw NotSupportedException("$map clone() not override.")
        return Position2NumberList(clonedList, clonedMap)
    }
}
