/*
 * An appendable extension of the read-only Boolean list.
 */
package kd.bos.olapServer.collections

interface IMutableListBoolean : IImmutableListBoolean {
    fun add(value: Boolean): Int
}
