package kd.bos.olapServer.dataAdapter

/**
 * Walks the values of one measure row by row; current is the value reached by next().
 */
interface IMeasureDataReader : AutoCloseable {
    val name: String

    val type: String

    val current: Any?

    fun next(): Boolean
}
