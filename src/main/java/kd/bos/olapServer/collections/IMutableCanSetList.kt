/*
 * An appendable list that also allows an element to be overwritten by index.
 */
package kd.bos.olapServer.collections

interface IMutableCanSetList<E> : IMutableList<E> {

    operator fun set(index: Int, value: E)
}
