package kd.bos.olapServer.dataAdapter

/**
 * Walks the dimension keys row by row; current holds one key per dimension for the row reached by
 * next().
 */
interface IDimensionKeysReader : AutoCloseable {
    val type: String

    /**
     * Read it only after next() has returned true.
     */
    val current: IntArray

    fun next(): Boolean
}
