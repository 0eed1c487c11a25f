/*
 * Stores factor chain nodes column by column in three parallel lists for next link, factor id and
 * value, all addressed by node index. Slot 0 holds the empty node, so index 0 can mean "no chain"
 * or "end of chain" to MutableLinkedListFactorRow. add returns the new node's index as given by
 * the value list.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable

import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.collections.IMutableListInt

/**
 * 单个因子，占3个空间位置 ， 选择“直接占位”的方式
 */
class MutableListFactorRow(
    private val nextList:IMutableListInt,
    private val factorIDList:IMutableListInt,
    private val factorValueList:IMutableCanSetList<Any?>) : IMutableList<CalcUnitFactorNode>, Closeable{

    init {
        //第0个位置放入空因子
        if(count==0)
            add(CalcUnitFactorNode.empty)
    }

    /**
     * Only the value changes; the node's link and factor id stay as they were.
     */
    fun updateFactorValue(index: Int, newValue: Any?){
        require(index>=0 && index<factorValueList.count)
        factorValueList[index] = newValue

    }
    /**
     * The count is taken from the value list, which relies on add appending to all three lists
     * each time.
     */
    override val count: Int
        get() = factorValueList.count;

    override fun add(value: CalcUnitFactorNode): Int {
        nextList.add(value.next)
        factorIDList.add(value.factorId)
        return factorValueList.add(value.value);
    }

    override operator fun get(index: Int): CalcUnitFactorNode {
        return CalcUnitFactorNode( nextList[index], factorIDList[index], factorValueList[index])
    }

    override fun close(){
        if(nextList is Closeable)
            nextList.close()
        if(factorIDList is Closeable)
            factorIDList.close()
        if(factorValueList is Closeable)
            factorValueList.close();
    }
}
