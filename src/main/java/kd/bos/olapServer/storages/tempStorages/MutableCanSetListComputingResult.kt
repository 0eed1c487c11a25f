/*
 * Stores ComputingResult values column by column in two parallel lists, one for the measure value
 * and one for the main-cube key index, both addressed by the same row index. set writes the
 * measure and writes the key index only when it is not Long.MIN_VALUE. add appends to both lists
 * and requires that they return the same index. force and close are passed on to whichever backing
 * list supports them.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.computingEngine.ComputingResult

class MutableCanSetListComputingResult(
    private val measureValueList:IMutableCanSetList<Any?>,
    private val keyIndexList:IMutableCanSetListLong):IMutableCanSetList<ComputingResult>, IDataContainer {

    override fun set(index: Int, value: ComputingResult) {
        measureValueList[index] = value.measureValue
        // A key index of Long.MIN_VALUE leaves the stored key index untouched, so a caller can
        // update only the measure.
        if(value.targetKeyIndexAtMainCube != Long.MIN_VALUE){
            keyIndexList[index] = value.targetKeyIndexAtMainCube
        }
    }

    override fun add(value: ComputingResult): Int {
        val index= measureValueList.add(value.measureValue);
        // The key-list append sits inside require, but require always evaluates its argument, so
        // both lists grow together on every add.
        require(index == keyIndexList.add(value.targetKeyIndexAtMainCube))
        return index
    }

    override fun get(index: Int): ComputingResult {
        return ComputingResult(measureValueList[index], keyIndexList[index]);
    }

    /**
     * The count comes from the measure list alone, which relies on add keeping both lists the same
     * length.
     */
    override val count: Int
        get()=measureValueList.count;

    override fun force() {
        if(measureValueList is IDataContainer)
            measureValueList.force()
        if(keyIndexList is IDataContainer)
            keyIndexList.force();
    }

    override fun close() {
        if(measureValueList is Closeable)
            measureValueList.close()
        if(keyIndexList is Closeable)
            keyIndexList.close();
    }
}
