/*
 * Tests whether the list element at a given index matches a given value.
 */
package kd.bos.olapServer.collections

interface IListEqualEx<E>{
    fun isValueAtIndex(index : Int, value : E): Boolean
}
