/*
 * An appendable extension of the read-only Int list.
 */
package kd.bos.olapServer.collections

interface IMutableListInt : IImmutableListInt {
    fun add(value: Int): Int
}
