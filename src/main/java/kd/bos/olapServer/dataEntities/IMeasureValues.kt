/*
 * Read-only, index-addressed view of a row's measure values, which may be null.
 */
package kd.bos.olapServer.dataEntities

interface IMeasureValues {
    val count: Int
    operator fun get(measureIndex: Int): Any?
}
