/*
 * Generates synthetic rows by stepping an IntArraySequenceBuilder iterator that writes one member
 * index per dimension into resultIntArray. Each successful next numbers the row, sets the first
 * measure to a value derived from that number, and counts how many current members are
 * DynamicCalc. Without a supplied builder, each dimension slot takes its values from that
 * dimension's member positions.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.MemberStorageTypes
import org.decimal4j.immutable.Decimal6f

class DimGroupDataItr(private val dimensions:Array<Dimension>,
                      measures:Array<Measure>,
                      intArraySequenceBuilder:IntArraySequenceBuilder? = null,
                      private val dataValueSuffix:Int = 19)
    :IIterator{
    val resultIntArray: IntArray

    private val _intArraySequenceBuilder:IntArraySequenceBuilder

    private val _intArrayIterator:IIterator

    var currentRowIndex : Long = -1
        private set

    private var _dynamicCalcMemberCount:Int = -1

    val dynamicCalcMemberCount: Int
        get() = _dynamicCalcMemberCount

    var currentRowMeasureValue : Array<Any?> = arrayOfNulls(measures.size)
        private set

    init {
        require(measures.isNotEmpty())
        require(dimensions.isNotEmpty())

        _intArraySequenceBuilder = if (intArraySequenceBuilder != null) {
            // dynamicCalcMemberCount indexes dimensions by each slot of this array, so a supplied
            // builder needs one slot per dimension, in the same order.
            resultIntArray = intArraySequenceBuilder.resultArray
            intArraySequenceBuilder
        } else {
            resultIntArray = IntArray(this.dimensions.size){-1}
            IntArraySequenceBuilder(resultIntArray).also{
                for (i in this.dimensions.indices) {
                    val dim = this.dimensions[i]
                    it.setArrayValue(i, dim.members
                        .map { m-> m.position }.toIntArray())
                }
            }
        }

        _intArrayIterator = _intArraySequenceBuilder.build()
    }

    override fun next():Boolean{
        return if(_intArrayIterator.next()){
            currentRowIndex++

            currentRowMeasureValue[0] = Decimal6f.valueOfUnscaled(currentRowIndex*100+dataValueSuffix, 2)

            dynamicCalcMemberCount()
            true
        }
        else{
            // On exhaustion, the row index, measure value and DynamicCalc count keep their last
            // values.
            false
        }
    }

    private fun dynamicCalcMemberCount()
    {
        // The count stays -1 until the first row is produced and is then recounted from zero for
        // every row.
        _dynamicCalcMemberCount = 0
        for(index in 0 until resultIntArray.size)
        {
            val mem = dimensions[index].members[resultIntArray[index]]
            if(MemberStorageTypes.DynamicCalc == mem.storageType)
            {
                _dynamicCalcMemberCount++
            }
        }
    }
}
