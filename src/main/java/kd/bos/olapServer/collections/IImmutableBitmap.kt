/*
 * A read-only bitmap read one Long word at a time, each word holding 64 bits.
 */
package kd.bos.olapServer.collections

interface IImmutableBitmap {
    operator fun get(index : Int) : Long
}
