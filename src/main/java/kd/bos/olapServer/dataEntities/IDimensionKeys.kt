/*
 * A row's member index for each dimension, read by dimension position.
 */
package kd.bos.olapServer.dataEntities

interface IDimensionKeys {
    val count: Int
    operator fun get(dimensionIndex: Int): Int
}
