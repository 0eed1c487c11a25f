/*
 * A cursor over index and Long value pairs; it is advanced by next, which returns a Boolean.
 */
package kd.bos.olapServer.collections

interface IIndexValueIterator {
    fun next() : Boolean

    val index : Int

    val value : Long
}
