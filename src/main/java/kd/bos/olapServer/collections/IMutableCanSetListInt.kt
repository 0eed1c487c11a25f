/*
 * An appendable Int list that also allows a value to be overwritten by index.
 */
package kd.bos.olapServer.collections

interface IMutableCanSetListInt : IMutableListInt {

    operator fun set(index : Int, value : Int)
}
