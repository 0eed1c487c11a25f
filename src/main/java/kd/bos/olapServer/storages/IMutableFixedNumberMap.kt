/*
 * Adds getOrCreateFixedNumber, which takes a position and returns a fixed number.
 */
package kd.bos.olapServer.storages

interface IMutableFixedNumberMap : IImmutableFixedNumberMap {
    fun getOrCreateFixedNumber(position: Int): Int
}
