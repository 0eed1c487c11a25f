/*
 * A read-only lookup from a key to a Long index rather than an Int index.
 */
package kd.bos.olapServer.collections

interface IImmutableIndexMapLong<K> {

    /**
     * 0是无效值
     */
    fun getKeyIndex(key : K) : Long
}
