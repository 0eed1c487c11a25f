/*
 * An appendable list whose add returns an Int.
 */
package kd.bos.olapServer.collections

interface IMutableList<E> : IImmutableList<E> {
    fun add(value: E): Int
}
