/*
 * Stores measure values by column: each measure has its own list, and a row is the same index
 * across all of them. add appends to every column and checks that they agree on the index. set
 * writes only the defined values. get returns a lazy view that reads the columns on access. force
 * and close pass through to any column that supports them.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.tools.Res

class MeasureValuesList : IMutableCanSetList<IMeasureValues>, IDataContainer
{
    val measures: Array<IMutableCanSetList<Any?>>

    constructor(measures: Array<IMutableCanSetList<Any?>>)
    {
        this.measures = measures
    }

    override fun add(value: IMeasureValues): Int
    {
        // A row must carry exactly one value per measure column.
        require(value.count == this.measures.size)
        var index: Int = -1
        for ((i, measure) in this.measures.withIndex())
        {
            val index2 = measure.add(value[i])
            if(index == -1)
                index = index2
            else
            {
                // Columns that return different indices have fallen out of step, so this throws
                // with the column number and both indices.
                if(index != index2)
                {
                    throw Res.getRuntimeException(Res.MeasureValuesListException_1, i, index, index2)
                }
            }
        }
        return index
    }

    override fun set(index: Int, value: IMeasureValues)
    {
        require(value.count == measures.size)
        for ((i, measure) in this.measures.withIndex())
        {
            val item = value[i]
            // Undefined entries leave that column's stored value unchanged, which allows a partial
            // row update.
            if(item !== undefined)
                measure[index] = item
        }
    }

    override fun get(index: Int): IMeasureValues
    {
        // No values are copied: the view reads the columns when accessed, so it reflects later set
        // calls on the same row.
        return LazyMeasureValues(index, this.measures)
    }

    fun get(index: Int,measureIndex:Int): Any?
    {
        require(0<=index && index< this.count)
        require(0<=measureIndex && measureIndex< this.measures.size)
        return this.measures[measureIndex][index]
    }

    override val count: Int
        get() {
            // With no measures there are no columns to count, so the count is 0. Otherwise the
            // first column stands for all of them, as add keeps them equal.
            return if (this.measures.size == 0)
                0
            else
                this.measures[0].count
        }

    override fun force()
    {
        for(list in this.measures)
        {
            (list as? IDataContainer)?.force()
        }
    }

    override fun close()
    {
        for(list in this.measures)
        {
            (list as? Closeable)?.close()
        }
    }

    private class LazyMeasureValues : IMeasureValues
    {
        val index: Int
        val measures: Array<IMutableCanSetList<Any?>>

        constructor(index: Int, measures: Array<IMutableCanSetList<Any?>>)
        {
            this.index = index
            this.measures = measures
        }

        override val count: Int get() = measures.size

        override operator fun get(measureIndex: Int): Any?
        {
            val value = this.measures[measureIndex][this.index]
            return value
        }

        override fun toString(): String
        {
            val result = StringBuilder("[")
            if (this.measures.size != 0)
                result.append(this.measures[0][this.index])
            for (i in 1 until this.measures.size)
                result.append(",")
                    .append(this.measures[i][this.index])
            result.append("]")
            return result.toString()
        }
    }
}
