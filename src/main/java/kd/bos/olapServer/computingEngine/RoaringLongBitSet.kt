/*
 * Turns each dimension-keys tuple into one long and keeps those longs in a 64-bit roaring bitmap,
 * so the bitmap works as a set of keys. The constructor maps each member to its position within
 * its dimension and computes a place value per dimension. It rejects any layout whose number of
 * combinations exceeds Long.MAX_VALUE. Both contains and getOrPut encode the key the same way
 * before touching the bitmap.
 */
package kd.bos.olapServer.computingEngine

import java.math.BigInteger
import kd.bos.olapServer.collections.IMutableSet
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.tools.Res
import org.roaringbitmap.longlong.Roaring64NavigableMap

internal class RoaringLongBitSet(dimensionInfo: Array<MutableList<Int>>) : IMutableSet<IDimensionKeys> {
    private val roar: Roaring64NavigableMap

    //存放每个维度每个Member的映射，称为info吧。。
    private val _dimensionInfo: Array<HashMap<Int, Int>>

    //存放乘积
    private val _carryArray: LongArray
    init {
        roar = Roaring64NavigableMap()
        _dimensionInfo = Array(dimensionInfo.size) { HashMap() }
        _carryArray = LongArray(dimensionInfo.size)
        var count = BigInteger.ONE
        dimensionInfo.indices.forEach { i ->
            val dimension = dimensionInfo[i]
            dimension.forEachIndexed { j, member ->
                _dimensionInfo[i][member] = j
            }
            if (i == 0) {
                _carryArray[i] = 1
            } else {
                // The place value is the product of all earlier dimension sizes, e.g. sizes 3 and
                // 4 give [1, 3].
                _carryArray[i] = _dimensionInfo[i - 1].size * _carryArray[i - 1]
            }
            count = count.multiply(BigInteger.valueOf(_dimensionInfo[i].size.toLong()))
        }

        // The product is kept in BigInteger so that an oversized layout is caught here and does
        // not wrap silently.
        if(count > BigInteger.valueOf(Long.MAX_VALUE)){
            throw Res.getNotSupportedException(Res.RoaringLongBitSetException_1, count, Long.MAX_VALUE)
        }

    }

    //字典序
    private fun dimensionKeysToNumber(dimensionKeys: IDimensionKeys): Long {
        require(dimensionKeys.count == _carryArray.size)
        var result: Long = 0

        for (i in 0 until dimensionKeys.count) {
            // getValue throws if the member was not listed for its dimension. With place values
            // [1, 3], positions (2, 1) encode to 2*1 + 1*3 = 5.
            result += _dimensionInfo[i].getValue(dimensionKeys[i]).toLong() * _carryArray[i]
        }
        return result
    }

    /**
     * Returns true when the key was already present, and false after adding it.
     */
    override fun getOrPut(key: IDimensionKeys): Boolean {
        if(contains(key))
            return true
        roar.add(dimensionKeysToNumber(key))
        return false
    }

    override fun contains(key: IDimensionKeys): Boolean {
        return roar.contains(dimensionKeysToNumber(key))
    }


}
