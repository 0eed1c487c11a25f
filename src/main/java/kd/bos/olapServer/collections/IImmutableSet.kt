/*
 * A read-only membership test over keys.
 */
package kd.bos.olapServer.collections

interface IImmutableSet<TKey> {
    fun contains(key:TKey) : Boolean

}
