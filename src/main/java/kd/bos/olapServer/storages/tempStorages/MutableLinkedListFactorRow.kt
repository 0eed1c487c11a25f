/*
 * Groups calc-unit factors into rows keyed by target dimension key. keyMap gives each distinct key
 * a row index, and three parallel lists hold each row's calc unit id, main-cube row index and the
 * head of its factor chain. Each chain is a singly linked list of nodes in MutableListFactorRow,
 * newest first; node index 0 means no chain. add either opens a row or pushes a factor onto an
 * existing row's chain, and CalcUnitRowIterator walks the rows in insertion order.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableCanSetListInt
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListInt
import kd.bos.olapServer.collections.IMutableListLong
import kd.bos.olapServer.collections.IReferenceIterator
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.computingEngine.IComputingResultIterator
import kd.bos.olapServer.dataEntities.IDimensionKeys

/**
 * 创建一个连续的行
 */
class MutableLinkedListFactorRow(
    private val keyMap : IMutableIndexMap<IDimensionKeys>,
    private val calcUnitIdList: IMutableListInt,
    private val mainCubeRowIndexList : IMutableListLong,
    private val factorLinkListEntry : IMutableCanSetListInt,
    private val factorList: MutableListFactorRow):IMutableList<CalcUnitFactor>, Closeable{

    override fun add(value: CalcUnitFactor): Int {
        // getOrAdd returns an existing row's index, or -(newIndex+1) for a new key. With a
        // non-negative main-cube index, keyMap.add is used and its result is encoded the same way,
        // so such a value always opens a new row. Example: add returns 5, so dimSeqNo is -6 and
        // mapIndex is 5.
        val dimSeqNo= if(value.mainCubeRowIndex<0) keyMap.getOrAdd(value.targetKey) else -(keyMap.add(value.targetKey)+1);
        if(dimSeqNo < 0) {
            //新行
            val mapIndex = -dimSeqNo - 1
            // Every parallel list must land at mapIndex, or rows would read another key's data;
            // the require checks catch any drift.
            var index = calcUnitIdList.add(value.calcUnitId)
            require(index == mapIndex)
            index = mainCubeRowIndexList.add(value.mainCubeRowIndex)
            require(index == mapIndex)
            // A negative factor id means the row starts with no factor, so its chain head is 0.
            val linkId = if (value.factorId < 0) 0 else factorList.add(CalcUnitFactorNode(value.factorId, value.value))
            index = factorLinkListEntry.add(linkId)
            require(index == mapIndex)
            return mapIndex
        }else{
            if(value.factorId>=0)
                // The new node links to the old head and becomes the new head, so the chain is
                // read newest first. A negative factor id on an existing row changes nothing.
                factorLinkListEntry[dimSeqNo]=factorList.add(CalcUnitFactorNode(factorLinkListEntry[dimSeqNo], value.factorId, value.value))
            return dimSeqNo
        }
    }

    fun updateTargetValue(index: Int, newValue: Any?){
        require(index>=0 && index<factorLinkListEntry.count)
        val lastFactorIndex = factorLinkListEntry[index]
        // With no factor chain yet, a node with factor id 0 holds the value; getFactorArray skips
        // id 0, so it is seen only by targetValue.
        if(lastFactorIndex<=0) {
            factorLinkListEntry[index] = factorList.add(CalcUnitFactorNode(0, newValue))
        }
        else{
            // With an existing chain, this overwrites the head node's value, which is the node
            // that targetValue reads.
            factorList.updateFactorValue(lastFactorIndex,newValue);
        }

    }

    fun add(targetKey : IDimensionKeys,  calcUnitId :Int, mainCubeRowIndex: Long) : Unit{
        // Requires the key to be new; the other lists are appended
        // unconditionally, so a key already present would misalign them.
        require(keyMap.getOrAdd(targetKey)<0)
        calcUnitIdList.add(calcUnitId)
        mainCubeRowIndexList.add(mainCubeRowIndex);
        // The 0 entry starts the row with an empty factor chain.
        factorLinkListEntry.add(0)
    }

    override val count: Int
        get() = keyMap.count

    val factorCount:Int
        get() = factorList.count

    override operator fun get(index: Int): CalcUnitFactor {
        // Rows cannot be read by index; use iterator() instead.
        throw NotSupportedException()
    }

    private fun getFactorRows(index: Int):IReferenceIterator<CalcUnitFactorBasicNode>{
        require( index>=0 && index<factorLinkListEntry.count)
        return FactorRowIterator(factorList, factorLinkListEntry[index])
    }

    fun iterator():CalcUnitRowIterator{
        return CalcUnitRowIterator();
    }

    /**
     * The iterator starts before the first row, so next() must return true before any property is
     * read.
     */
    inner class CalcUnitRowIterator : IComputingResultIterator{
        private var _currentIndex=-1
        private var _factorArray : Array<Any?> = arrayOfNulls(0)

        override  fun next():Boolean{
            _currentIndex++;
            return (_currentIndex < count);
        }

        val calcUnitId:Int
            get() = calcUnitIdList[_currentIndex]

        override val targetKey: IDimensionKeys
            get()= keyMap.getKey(_currentIndex)

        override val mainCubeRowIndex: Long
            get() = mainCubeRowIndexList[_currentIndex]

        val index:Int
            get()=_currentIndex

        override val targetValue: Any?
            get() {
                val factorIndex = factorLinkListEntry[index]
                // Gives the chain head's value: the newest factor's value, or the value set by
                // updateTargetValue. Returns null when the row has no chain.
                return if(factorIndex>0) factorList[factorIndex].value else null
            }

        /**
         * Reuses one buffer across rows and returns it, so the next call clears and overwrites the
         * array a caller holds. The buffer grows to factorId+1 as needed and never shrinks.
         * Example: factors with ids 3 and 1 give slots 1 and 3 filled and the rest null.
         */
        fun getFactorArray():Array<Any?>{
            val sourceFactorList = getFactorRows(_currentIndex)
            var array=_factorArray
            //Init to null.
            array.fill(null);
            while(sourceFactorList.next()) {
                val factor=sourceFactorList.current;
                val factorId = factor.factorId
                // Ids of 0 or below are skipped, so the id-0 node written by updateTargetValue is
                // seen only through targetValue.
                if (factorId > 0) {
                    if (array.size <= factorId) {
                        array = array.copyOf(factorId + 1);
                    }
                    // The same factor id appearing twice in one row's chain fails with an error
                    // naming both values.
                    if (array[factorId] != null) {
                        require(false){
                            "重复的因子填充， ${factorId}: old=${array[factorId]}, new=${factor.value}"
                        }
                    }
                    array[factorId] = factor.value
                }
            }
            _factorArray = array
            return array
        }
    }

    override fun close() {
        if(keyMap is Closeable)
            keyMap.close()
        if(calcUnitIdList is Closeable)
            calcUnitIdList.close();
        (mainCubeRowIndexList as Closeable).close()
        if(factorLinkListEntry is Closeable)
            factorLinkListEntry.close()
        if(factorList is Closeable)
            factorList.close();
    }

    /**
     * Follows next links from startIndex until it reaches an index of 0 or below. Each step copies
     * the node's id and value into a new basic node.
     */
    private class FactorRowIterator(private val factorList : IMutableList<CalcUnitFactorNode>, startIndex: Int):IReferenceIterator<CalcUnitFactorBasicNode>{

        private var _nextFactorIndex=startIndex
        private var _currentFactorRow=CalcUnitFactorBasicNode.empty

        override val current: CalcUnitFactorBasicNode
            get() = _currentFactorRow

        override  fun next():Boolean{
            if(_nextFactorIndex>0){
                val curFactor = factorList[_nextFactorIndex];
                _currentFactorRow = CalcUnitFactorBasicNode(curFactor.factorId, curFactor.value);
                _nextFactorIndex = curFactor.next
                return true
            }
            return false;
        }
    }


}
