/*
 * An appendable list of hash entries that also allows an entry's next index to be relinked.
 */
package kd.bos.olapServer.collections

interface IMutableListHashMapEntry<E : HashMapEntry> : IImmutableListHashMapEntry, IMutableList<E>
{
    fun setEntryNext(index : Int, next : Int)

}
