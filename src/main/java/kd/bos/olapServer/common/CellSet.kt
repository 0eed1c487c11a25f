/*
 * Stores measure values keyed by a tuple of dimension member names, with one MetricLinkedList per
 * tuple holding a value per measure. The dimension names fix the required tuple length, and the
 * measure names fix the order used when rows are printed. isFromQuery is passed to every update
 * and also decides whether a null value may create a new row.
 */
package kd.bos.olapServer.common

import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.throwException

/**
 * 以 维度成员 为X坐标， 度量 为Y坐标的笛卡尔关系的值表
 */
class CellSet(dimensions: Array<String>, measures: Array<String>) {
    /*
     * 全部的维度， 命名规则 [$维度名$].[$维度等级$]
     */
    private var selectAxes: MutableMap<String, Int> = HashMap()

    /*
     * 全部的度量， 命名规则 [$度量名$]
     */
    private var measures: ArrayList<String> = ArrayList()

    /**
     * 根据坐标定位数据值
     */
    private var valueMap: MutableMap<MembersKey, MetricLinkedList> = HashMap()


    /**
     * 是否数据来自于数据库
     */
    var isFromQuery: Boolean = false


    init {
        dimensions.forEachIndexed { index, dim ->
            selectAxes[dim] = index
        }
        measures.forEach {
            (this.measures).add(it)
        }
    }

    /**
     * 根据坐标获取值
     * @param coordinates 坐标
     * @param metricName 度量字名称
     */
    operator fun get(coordinates: Array<String>, metricName: String): Any? {
        // Coordinates must have exactly one entry per dimension given to the constructor,
        // otherwise this throws.
        if (coordinates.size != selectAxes.size)

            Res.cellSetException_1.throwException(
                    selectAxes.size
            )
        return valueMap[MembersKey(coordinates)]?.getValue(metricName)
    }

    /**
     * 添加值
     */
    operator fun set(coordinates: Array<String>, metricName: String, metricValue: Any?) {

        if (coordinates.size != selectAxes.size)
            Res.cellSetException_1.throwException(
                    selectAxes.size
            )

        val metricsLink = valueMap[MembersKey(coordinates)]
        if (metricsLink == null) {
            // For query data, a null value for a tuple not yet stored adds no row, so empty query
            // cells do not raise count.
            if (metricValue != null || !isFromQuery) {
                MetricLinkedList().run {
                    update(metricName, metricValue, isFromQuery)
                    // The key kept in the map is built from a cloned array rather than the
                    // caller's, which the caller may keep reusing.
                    valueMap[MembersKey(coordinates.clone())] = this
                }
            }
        } else
            metricsLink.update(metricName, metricValue, isFromQuery)
    }

    /**
     * 值表数据行数
     */
    val count: Int
        get() = valueMap.size

    /**
     * Yields only the tuples whose value for the named measure is not null, each paired with that
     * value.
     */
    fun getMetricEntries(measureName: String): Iterator<Pair<MembersKey, Any>> = Itr(measureName)

    override fun toString(): String {
        val result = StringBuilder()
        valueMap.forEach { elem ->
            val row = entryToString(elem)
            if (row.isNotEmpty()) {
                if (result.isNotEmpty()) result.append("\n")
                result.append(row)
            }
        }
        return result.toString()
    }

    /**
     * Builds one printed row, e.g. key (A, B) with amt=5 and qty unset gives [A, B, amt=5]; with a
     * single measure the name is left out, and a row with all measures null returns an empty
     * builder that toString skips.
     */
    private fun entryToString(entry: Map.Entry<MembersKey, MetricLinkedList>): StringBuilder {
        val result = StringBuilder("[")
        var invalidFlg = true
        var value: Any? = null
        if (entry.key.count > 1) result.append(entry.key.getKey(0))
        for (idx in 1 until entry.key.count) result.append(", ${entry.key.getKey(idx)}")
        measures.forEach { m ->
            value = entry.value.getValue(m)
            if (value != null) {
                invalidFlg = false
                result.append(", ")
                if (measures.size > 1) result.append("$m=")
                result.append(value.toString())
            }
        }
        if (invalidFlg) return StringBuilder()
        result.append("]")
        return result
    }

    internal inner class Itr(private val measureName: String) : Iterator<Pair<MembersKey, Any>> {
        private var cursor = valueMap.entries.iterator()
        private var currentKeys: MembersKey? = null
        private var currentValue: Any? = null
        /**
         * hasNext advances the shared cursor to the next non-null value and caches it, so each
         * next must follow its own hasNext; a second hasNext without next passes over an entry.
         */
        override fun hasNext(): Boolean {
            while (cursor.hasNext()) {
                val entry = cursor.next()
                currentValue = entry.value.getValue(measureName)
                if (currentValue != null) {
                    currentKeys = entry.key
                    return true
                }
            }
            return false
        }

        override fun next(): Pair<MembersKey, Any> {
            return Pair(currentKeys!!, currentValue!!)
        }

    }
}
