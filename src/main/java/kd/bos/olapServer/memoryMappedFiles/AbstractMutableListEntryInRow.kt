/*
 * Adds hooks for subclasses to read an entry's key by index and to build an entry from a key, hash
 * code and next link.
 */
package kd.bos.olapServer.memoryMappedFiles

import kd.bos.olapServer.collections.HashMapEntry

// 支持list上的hashcode, next操作
// long必须前置，否则无法对齐，性能差
abstract class AbstractMutableListEntryInRow<TKey, TEntry: HashMapEntry>
    (metadata: ListMetadata): AbstractMutableListEntry<TEntry>(metadata) {

    abstract fun getValue(index: Int): TKey
    abstract fun createEntry(key: TKey, hashcode: Int, next: Int): TEntry
}
