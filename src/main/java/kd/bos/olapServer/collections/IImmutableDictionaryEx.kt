/*
 * A lookup dictionary that can also be iterated as entries and reports its entry count.
 */
package kd.bos.olapServer.collections

interface IImmutableDictionaryEx<K, E> : IImmutableDictionary<K, E>,Iterable<Map.Entry<K, E>> {
    val count: Int
}
