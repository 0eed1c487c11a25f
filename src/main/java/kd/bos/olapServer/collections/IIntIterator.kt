/*
 * An iterator advanced by a Boolean-returning next, exposing the current element as a primitive
 * Int.
 */
package kd.bos.olapServer.collections

interface IIntIterator : IIterator{
    val current : Int
}
