/*
 * A read-only Long list with index access and an element count.
 */
package kd.bos.olapServer.collections

interface IImmutableListLong {
    operator fun get(index: Int): Long
    val count : Int
}
