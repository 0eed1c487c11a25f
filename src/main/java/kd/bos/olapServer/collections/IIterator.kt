/*
 * A minimal iterator contract whose next operator advances the iterator and returns a Boolean.
 */
package kd.bos.olapServer.collections

interface IIterator {
    operator fun next(): Boolean
}
