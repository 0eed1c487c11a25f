/*
 * A read-only view of hash entry fields by index: the hash code, the next-entry link and the entry
 * count.
 */
package kd.bos.olapServer.collections

interface IImmutableListHashMapEntry {
    fun getEntryHashcode(index: Int): Int

    fun getEntryNext(index: Int): Int

    val count : Int
}
