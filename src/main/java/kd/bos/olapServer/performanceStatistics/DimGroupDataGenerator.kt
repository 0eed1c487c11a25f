/*
 * Adapts DimGroupDataItr to a Kotlin Iterator of rows. hasNext advances the underlying iterator,
 * and next hands back one shared DimGroupRow whose getters read the iterator's current state.
 * Callers must call hasNext exactly once before each next: a second hasNext skips a row, and next
 * alone never advances. The row view turns member indices into Member objects and a display
 * string, reusing its own buffers, so each access overwrites the values from the previous one.
 */
package kd.bos.olapServer.performanceStatistics

import kd.bos.olapServer.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.MemberStorageTypes
import kd.bos.olapServer.metadata.TMember

class DimGroupDataGenerator(
    private val dimensions:Array<Dimension>,
    private val measures:Array<Measure>,
    intArraySequenceBuilder:IntArraySequenceBuilder? = null,
    private val dataValueSuffix:Int = 19)
    :Iterator<DimGroupDataGenerator.DimGroupRow>
{
    constructor(cubeMeta: Cube, intArraySequenceBuilder:IntArraySequenceBuilder? = null):this(
        getCubeDimensionArray(cubeMeta),
        getCubeMeasureArray(cubeMeta),
        intArraySequenceBuilder)

    val itr=
        DimGroupDataItr(dimensions, measures, intArraySequenceBuilder, dataValueSuffix)
    /**
     * Declared after itr, so DimGroupDataItr's non-empty checks run before EmptyMember reads
     * dimensions[0].
     */
    val currentDimGroupRow = DimGroupRow(itr)


    // advances the underlying iterator; next() only returns the shared row view
    override fun hasNext(): Boolean {
        return itr.next()
    }

    override fun next(): DimGroupRow {
        return currentDimGroupRow
    }

    inner class DimGroupRow(private val iterator: DimGroupDataItr) {

        /**
         * The layout puts all measures first, then one member per dimension; with one measure and
         * two dimensions, index 0 is the measure and indexes 1 and 2 are the members of dimensions
         * 0 and 1.
         */
        private var _currentRowValueArray:Array<Any?>
                = arrayOfNulls(dimensions.size + measures.size)

        /**
         * Placeholder that fills the key array until currentDimCombArray is first read.
         */
        private val EmptyMember:Member = TMember(
            -1, Member.Null,
            emptyList(),
            -1,
            Member.null_ID,
            dimensions[0],
            MemberStorageTypes.Stored, null)

        private val _currentDimensionKeys = Array(dimensions.size){EmptyMember}

        private val sb = StringBuilder()

        val currentRowIndex: Long
            get() = iterator.currentRowIndex

        val currentRowMeasureValue: Array<Any?>
            get() = iterator.currentRowMeasureValue

        val dynamicCalcMemberCount: Int
            get() = iterator.dynamicCalcMemberCount
        val currentRowMemberIndexArray: IntArray
            get() = iterator.resultIntArray
        val currentRowValueArray : Array<Any?>
            get()  {
                // Refills and returns the same array on each read, so a caller that keeps it must
                // copy it before the iterator moves on.
                for(i in 0 until _currentRowValueArray.size) {
                    _currentRowValueArray[i] =
                        if(i<measures.size)
                            currentRowMeasureValue[i]
                        else{
                            val di = i-measures.size
                            dimensions[di].members[currentRowMemberIndexArray[di]]
                        }
                }
                return _currentRowValueArray
            }
        val currentDimCombArray : Array<Member>
            get() {
                for(di in 0 until dimensions.size)
                {
                    _currentDimensionKeys[di]= dimensions[di].members[currentRowMemberIndexArray[di]]
                }
                return _currentDimensionKeys
            }

        val currentDataRowString : String?
            get()  {
                // Before the first successful advance, currentRowIndex is -1, so there is no row
                // to print.
                if(currentRowIndex < 0)
                {
                    return null
                }

                sb.append("[")

                for(i in 0 until measures.size) {
                    if (i > 0)
                    {
                        sb.append(", ")
                    }
                    // DimGroupDataItr never sets measures past the first, so they print as null.
                    sb.append(currentRowMeasureValue[i])
                }

                dimensions.forEachIndexed {index, dim ->
                    sb.append(", \""+dim.members[currentRowMemberIndexArray[index]].name+'"')
                }
                sb.append("]");
                val result = sb.toString()
                // Clears the shared buffer so the next call starts from an empty string.
                sb.setLength(0)
                return result
            }
    }

    companion object {

        private fun getCubeDimensionArray(cubeMeta: Cube):Array<Dimension>{
            return Array(cubeMeta.dimensions.count) { cubeMeta.dimensions[it] }
        }

        private fun getCubeMeasureArray(cubeMeta: Cube):Array<Measure>{
            return Array(cubeMeta.measures.count) { cubeMeta.measures[it] }
        }
    }
}
