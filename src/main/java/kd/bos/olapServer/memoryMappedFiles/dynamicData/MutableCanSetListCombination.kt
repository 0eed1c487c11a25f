/*
 * Splits one list across two stores. Indices below switchSize live in runtimeList. Every later
 * index lives in a second list, built on first use by getSerializeListFunc, at position index
 * minus switchSize. add fills runtimeList until it holds switchSize items and only then appends to
 * the second list, so the two parts form one contiguous index range. Decimal and integer values
 * bound for runtimeList are range-checked first.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.Closeable
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.dataSources.ArrayJsonReader
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.getRuntimeException
import kd.olap.fel.common.OperateUtils

/**
 * 数据先存入runtimeList，
 * 如果runtimeList达到switchSize，则放入serializeList
 */
class MutableCanSetListCombination<T>(
    private val runtimeList: MutableList<T>,
    private val getSerializeListFunc: () -> IMutableCanSetList<T>,
    private val switchSize: Int
) : IMutableCanSetList<T>, IDataContainer {

    /**
     * Stays null until serializeList is first read, so count, force and close never create the
     * second list.
     */
    private var _serializeList: IMutableCanSetList<T>? = null

    /**
     * 将 Function 构成lazy对象，避免不使用serializeList的情况下，依然创建serializeFile
     */
    private val serializeList: IMutableCanSetList<T>
        get() {
            if (_serializeList == null)
                _serializeList = getSerializeListFunc()
            return _serializeList!!
        }

    companion object {

        /**
         * Throws when a BigDecimal or BigInteger is outside the range OperateUtils accepts,
         * reporting the ArrayJsonReader bounds; other types pass unchecked.
         */
        private fun checkInScope(value: Any?) {
            when (value) {
                is BigDecimal -> if (!OperateUtils.isInScope(value))
                    throw Res.mutableCanSetListCombinationException_1.getRuntimeException(ArrayJsonReader.minDecimal, ArrayJsonReader.maxDecimal, value)
                is BigInteger -> if (!OperateUtils.isInScope(value))
                    throw Res.mutableCanSetListCombinationException_1.getRuntimeException(ArrayJsonReader.minDecimal, ArrayJsonReader.maxDecimal, value)
            }
        }

    }

    override fun set(index: Int, value: T) {

        // A low index must already exist in runtimeList; with switchSize 100, index 105 writes
        // slot 5 of the second list.
        if (index < switchSize) {

            checkInScope(value)

            runtimeList[index] = value

        } else {

            serializeList[index - switchSize] = value

        }
    }

    override fun add(value: T): Int {

        val runtimeListSize = runtimeList.size

        return if (runtimeListSize < switchSize) {

            checkInScope(value)

            runtimeList.add(value)

            runtimeListSize

        } else {

            // Shifts the second list's own index by switchSize, so its first item gets index
            // switchSize.
            serializeList.add(value) + switchSize

        }

    }

    override fun get(index: Int): T {

        return if (index < switchSize) {

            runtimeList[index]

        } else {

            serializeList[index - switchSize]

        }

    }

    override val count: Int
        get() = runtimeList.size + (_serializeList?.count ?: 0)

    /**
     * Parts that are not IDataContainer or Closeable are skipped here and in close.
     */
    override fun force() {

        (runtimeList as? IDataContainer)?.force()

        (_serializeList as? IDataContainer)?.force()
    }

    @Throws(IOException::class)
    override fun close() {

        (runtimeList as? Closeable)?.close()

        (_serializeList as? Closeable)?.close()

    }
}
