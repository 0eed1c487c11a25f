/*
 * Base pool record holding the key, the value, the creation version and the last release
 * timestamp.
 */
package kd.bos.olapServer.storages.pools

open class PoolEntry<TKey, TValue>(val key: TKey, val value: TValue, val changeVersion: Long) {
    var releaseTime: Long = 0
}
