/*
 * A typed clone contract; the covariant T lets each subtype return its own type.
 */
package kd.bos.olapServer.collections

interface ICloneable<out T: Any> {
    fun clone() : T
}
