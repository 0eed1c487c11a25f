/*
 * An iterator advanced by a Boolean-returning next, exposing the current element of covariant type
 * T.
 */
package kd.bos.olapServer.collections

interface IReferenceIterator<out T> : IIterator {
    val current : T
}
