/*
 * An appendable Long list that also allows a value to be overwritten by index.
 */
package kd.bos.olapServer.collections

interface IMutableCanSetListLong : IMutableListLong {

    operator fun set(index: Int, value: Long)
}
