/*
 * Wraps an int list of fixed numbers and presents each element as the position the fixed-number
 * map gives for it. Single and batch reads both translate through the map, while count and
 * toString come straight from the underlying list. Close and clone act on both the list and the
 * map.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableListInt
import kd.bos.olapServer.common.NotSupportedException

open class ImmutablePosition2NumberList(
        private val realList: IImmutableListInt,
        private val map: IImmutableFixedNumberMap
) : IImmutableListInt, Closeable, ICloneable<ImmutablePosition2NumberList> {

    /**
     * Because this is final, subclasses cannot alter the per-element translation, which batchGet
     * repeats in bulk.
     */
    final override fun get(index: Int): Int {
        return this.map.getPositionByFixedNumber(this.realList[index])
    }

    override fun batchGet(start: Int, end: Int, result: IntArray) {
        this.realList.batchGet(start, end, result)
        // The loop translates end - start + 1 slots from index 0. For example, start 4 and end 6
        // translate result[0], result[1] and result[2].
        for (i in 0..(end - start)) result[i] = this.map.getPositionByFixedNumber(result[i])
    }

    override val count: Int get() = this.realList.count

    override fun toString(): String {
        return this.realList.toString()
    }

    override fun close() {
        if (this.realList is Closeable) {
            this.realList.close()
        }
        if (this.map is Closeable) {
            this.map.close()
        }
    }

    override fun clone(): ImmutablePosition2NumberList {
        // Cloning throws NotSupportedException. The message says whether the object is not
        // ICloneable or whether its clone did not return the expected type.
        val clonedRealList = (realList as? ICloneable<*>)?.clone() as? IImmutableListInt ?: throw if(realList is ICloneable<*>){ NotSupportedException("$realList clone() not override.")}else{kd.bos.olapServer.common.NotSupportedException("$realList not support ICloneable.")}
        val clonedMap = (map as? ICloneable<*>)?.clone() as? IImmutableFixedNumberMap ?: throw if(map is ICloneable<*>){ NotSupportedException("$map clone() not override.")}else{kd.bos.olapServer.common.NotSupportedException("$map not support ICloneable.")}
        return ImmutablePosition2NumberList(clonedRealList, clonedMap)
    }
}
