/*
 * An appendable Boolean list that also allows a value to be overwritten by index.
 */
package kd.bos.olapServer.collections

interface IMutableCanSetListBoolean : IMutableListBoolean {

    operator fun set(index : Int, value : Boolean)
}
