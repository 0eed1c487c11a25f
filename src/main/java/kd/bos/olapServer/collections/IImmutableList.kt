/*
 * A read-only covariant list with index access and an element count.
 */
package kd.bos.olapServer.collections

interface IImmutableList<out E> {

    operator fun get(index : Int) : E

    val count : Int
}
