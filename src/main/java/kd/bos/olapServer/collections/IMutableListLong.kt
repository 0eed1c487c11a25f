/*
 * An appendable extension of the read-only Long list.
 */
package kd.bos.olapServer.collections

interface IMutableListLong : IImmutableListLong  {
    fun add(value: Long): Int
}
