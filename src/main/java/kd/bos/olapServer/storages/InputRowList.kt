/*
 * Holds cube input rows as a dictionary from dimension keys to measure values. It verifies keys,
 * caps the row count, and tracks a dirty flag so that force flushes and bumps the shared change
 * version only after a change. add and update are the direct paths for callers that already know
 * whether a row exists. The get overloads read by key or by row index.
 */
package kd.bos.olapServer.storages

import java.util.AbstractMap

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.MutableDictionary
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IInputRow
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.verify
import kd.bos.olapServer.tools.Res

class InputRowList : MutableDictionary<IMutableIndexMap<IDimensionKeys>, IMutableCanSetList<IMeasureValues>, IDimensionKeys, IMeasureValues>
{
    private val versionManager: ChangeVersionManager
    private var _dirty: Boolean = false
    /**
     * A single key view reused by every update call, so the key it returns is repointed by the
     * next update.
     */
    private val _cachedBoxedKey:BoxedDimensionKeys

    constructor(
        keysIndexMap: IMutableIndexMap<IDimensionKeys>,
        valuesList: IMutableCanSetList<IMeasureValues>,
        versionManager: ChangeVersionManager
    ) : super(keysIndexMap, valuesList)
    {
        this.versionManager = versionManager
        this._cachedBoxedKey = BoxedDimensionKeys(this.indexMap)
    }

    fun addOrUpdate(row:IInputRow): Int = this.addOrUpdate(row.keys, row.values, null,null)

    override fun addOrUpdate(
        key: IDimensionKeys,
        value: IMeasureValues,
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        dataObserver:IMutableDictionaryObserver<IDimensionKeys,IMeasureValues>?
    ) : Int
    {
        key.verify()
        val index = super.addOrUpdate(key,value,strategy,dataObserver)
        // Int.MIN_VALUE from the base call is treated as no change, so the list stays clean. A
        // negative index is treated as a new row, and the size cap is checked after the base call
        // returns.
        if(index != Int.MIN_VALUE)
        {
            if(index < 0)
                this.checkCountOnAdd()
            this._dirty = true
        }
        return index
    }

    private fun checkCountOnAdd()
    {
        if(this.count >= MAX_COUNT)
        {
            throw Res.getRuntimeException(Res.InputRowListException_2, MAX_COUNT)
        }
    }

    internal fun add(keys:IDimensionKeys,values:IMeasureValues): Int //adds a new row; throws if the keys already exist
    {
        // The lookup repeats in the message only on this failure path, to report the existing row.
        if(this.indexMap.getKeyIndex(keys) >= 0)
        {
            throw RuntimeException("${keys.toString()} at cube line:${this.indexMap.getKeyIndex(keys)}")
        }
        this.checkCountOnAdd()
        val index = this.indexMap.add(keys)
        val addIndex = this.valueList.add(values)
        // Keys and values are stored in separate lists that must stay in lockstep, so a mismatched
        // index fails here.
        require(addIndex == index)
        this._dirty = true
        return addIndex
    }

    internal fun update(rowIndex: Int,values:IMeasureValues): IDimensionKeys
    {
        this.valueList[rowIndex] = values
        // The version is bumped right away, and force bumps it again later because the dirty flag
        // is set too.
        this.versionManager.updateChangeVersion()
        this._dirty = true
        this._cachedBoxedKey.index = rowIndex
        return this._cachedBoxedKey
    }

    override fun force()
    {
        if(this._dirty)
        {
            // Flushes and bumps the version only when something changed since the last force, so
            // repeated calls cost nothing.
            super.force()
            this.versionManager.updateChangeVersion()
            this._dirty = false
        }
    }

    fun contains(keys:IDimensionKeys): Boolean = this.indexMap.getKeyIndex(keys) >= 0

    fun get(keys:IDimensionKeys): IMeasureValues?
    {
        val index = this.indexMap.getKeyIndex(keys)
        return if(index < 0) null else this.valueList[index]
    }

    fun get(keys:IDimensionKeys,measureValueIndex:Int): Any?
    {
        val index = this.indexMap.getKeyIndex(keys)
        val list = this.valueList
        // A missing row returns undefined rather than null, so a caller can tell it apart from a
        // stored null measure. The MeasureValuesList branch reads the column directly and does not
        // build a row view.
        return if(index < 0)
                undefined
            else if(list is MeasureValuesList)
                list.get(index,measureValueIndex)
            else
                list[index][measureValueIndex]
    }

    fun get(index:Int):Map.Entry<IDimensionKeys,IMeasureValues>
        = AbstractMap.SimpleEntry(this.indexMap.getKey(index), valueList[index])

    fun getMeasureValues(index:Int):IMeasureValues = this.valueList[index]

    private companion object
    {
        // 200 × 4 × 1000 × 1000 = 800,000,000 rows.
        private const val MAX_COUNT:Int = 200 * 4 * 1000 * 1000
    }
}
