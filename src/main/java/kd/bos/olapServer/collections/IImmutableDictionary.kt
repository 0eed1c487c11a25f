/*
 * A read-only lookup by key whose result type is nullable.
 */
package kd.bos.olapServer.collections

interface IImmutableDictionary<K, E> {

    fun tryGetValue(key : K) : E?
}
