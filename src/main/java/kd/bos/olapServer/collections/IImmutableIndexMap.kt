/*
 * A read-only two-way mapping between keys and Int indices, with a key count.
 */
package kd.bos.olapServer.collections

interface IImmutableIndexMap<K> {

    /**
     * 0是无效值
     */
    fun getKeyIndex(key : K) : Int

    val count : Int

    fun getKey(index : Int) : K
}
