/*
 * Same lookups over untyped values, except a missing key returns getUndefined() instead of null.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.common.getUndefined

class ImmutableDictionary2<K>(indexMap: IImmutableIndexMap<K>, valueList: IImmutableList<Any?>):
        ImmutableDictionary<IImmutableIndexMap<K>, IImmutableList<Any?>, K, Any?>(indexMap, valueList) {

    override fun tryGetValue(key: K): Any? {
        val index = indexMap.getKeyIndex(key)
        return if (index < 0) getUndefined() else valueList[index]
    }
}
