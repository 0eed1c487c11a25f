/*
 * A writable set that adds getOrPut, which returns a Boolean.
 */
package kd.bos.olapServer.collections

interface IMutableSet<TKey> : IImmutableSet<TKey> {

    fun getOrPut(key : TKey) : Boolean
}
