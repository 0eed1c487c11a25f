package kd.bos.olapServer.metadata

/**
 * Data types of measures and of the columns of a command; stored by name, and an unset type reads
 * as `object`.
 */
enum class OlapDataTypes {
    /**
     * Backticks are needed because object is a Kotlin keyword.
     */
    `object`,
    decimal,
    int32,
    string
}
