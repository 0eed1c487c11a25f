/*
 * Splits a 16-bit measure head into a decode flag (bit 15), a cell index (bits 11–14) and a length
 * (bits 0–10).
 */
package kd.bos.olapServer.replication

/**
 *   15       |   14~11  |   10~ 0
 * decodeType    cell Index  length
 */
data class RedoRecordMeasureHead(val decodeType: Boolean, val index: Int, val length: Int) {

    constructor(head: Int) : this((head and 0x8000) != 0, (head ushr 11) and 0xF, head and 0x07FF)

    /**
     * The 0xFFFF mask stops a negative short from sign-extending.
     */
    constructor(head: Short) : this(head.toInt() and 0xFFFF)

    companion object {
        const val RECORD_MEASURE_HEAD = 2
    }
}
