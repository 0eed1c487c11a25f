/*
 * Decodes a redo record header whose 16-bit head packs the length and the RedoType.
 */
package kd.bos.olapServer.replication

/**
 *                     | BIT  0~12|  BIT 13~15 |
 * var length:Short                   RedoType
 */
data class RedoRecordHead(val type: RedoType, val length: Int, val cubeId: Int, val tid: Long) {

    /**
     * Example: head 0x2010 gives 0x2010 ushr 13 = 1, which is INSERT, and 0x2010 and 0x1FFF = 16,
     * which is the length.
     */
    constructor(head: Int, cubeId: Int, tid: Long) : this(RedoType.byteToRedoType(head ushr 13), (head and 0x1FFF), cubeId, tid)

    constructor(head: Short, cubeId: Int, tid: Long) : this(head.toInt() and 0xFFFF, cubeId, tid)

    override fun toString(): String {
        return "[$cubeId-$tid-$type:$length]"
    }

    companion object {
        const val RECORD_HEAD = 14
    }
}
