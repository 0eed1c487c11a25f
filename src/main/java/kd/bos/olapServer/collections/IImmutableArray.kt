/*
 * Read-only indexed access to elements, which may be null, plus the array length.
 */
package kd.bos.olapServer.collections

interface IImmutableArray<E> {

    operator fun get(index : Int) : E?

    val length : Int
}
