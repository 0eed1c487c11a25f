/*
 * Aggregates measure values by dimension key. keyMap gives each distinct key a row, and parallel
 * lists hold that row's main-cube row index and measure value. A result whose key already has a
 * row has its measure summed into that row. A result carrying a non-negative main-cube index
 * always opens a new row. Rows are read back only through the forward iterator.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListLong
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.olap.fel.common.OperateUtils

/**
 * 创建一个连续的行
 */
class MutableListAggResult(
    private val keyMap : IMutableIndexMap<IDimensionKeys>,
    private val mainCubeRowIndexList : IMutableListLong,
    private val measureValueList : IMutableCanSetList<Any?>):IMutableList<AggResult>, Closeable{

    override fun add(value: AggResult): Int {
        // This uses the same encoding as getOrAdd: a negative value means a new row at
        // -dimSeqNo-1, and keyMap.add is remapped into that form.
        val dimSeqNo= if(value.targetKeyIndexAtMainCube<0) keyMap.getOrAdd(value.key) else -(keyMap.add(value.key)+1);
        if(dimSeqNo < 0) {
            //新行
            val newRowIndex = -dimSeqNo - 1
            var index = mainCubeRowIndexList.add(value.targetKeyIndexAtMainCube)
            // Both lists must grow in step with keyMap so that one index addresses a whole row.
            require(newRowIndex == index)
            index = measureValueList.add(value.measureValue)
            require(newRowIndex == index)
            return newRowIndex
        }else{
            // Duplicates keep the first main-cube row index and combine measures with
            // OperateUtils.add. Example: 2 then 3 under one key store 5.
            measureValueList.set(dimSeqNo, OperateUtils.add(measureValueList[dimSeqNo],  value.measureValue));
            return dimSeqNo
        }
    }

    /**
     * Rows cannot be read by index; use iterator() instead.
     */
    override operator fun get(index: Int): AggResult {
        throw NotSupportedException()
    }

    override val count: Int
        get() = keyMap.count

    fun iterator():IComputingResultIterator{
        return AggResultIterator();
    }

    /**
     * It starts at -1, so next() must be called before reading; rows come back in the order their
     * keys were first added.
     */
    private inner class AggResultIterator : IComputingResultIterator{
        private var _currentIndex=-1

        override val mainCubeRowIndex: Long
            get() = mainCubeRowIndexList[_currentIndex]

        override val targetValue: Any?
            get() = measureValueList[_currentIndex]

        override val targetKey: IDimensionKeys
            get()= keyMap.getKey(_currentIndex)

        override  fun next():Boolean{
            _currentIndex++;
            return (_currentIndex < count);
        }
    }

    override fun close(){
        if(keyMap is Closeable)
            keyMap.close()
        if(mainCubeRowIndexList is Closeable)
            mainCubeRowIndexList.close();
        if(measureValueList is Closeable)
            measureValueList.close()
    }
}
