/*
 * A callable that stores a key together with its hash code and the index of the next entry, and
 * returns an Int.
 */
package kd.bos.olapServer.collections

interface IAddEntryFunction<TKey>
{
    operator fun invoke(key: TKey, hashcode : Int, next: Int): Int
}
