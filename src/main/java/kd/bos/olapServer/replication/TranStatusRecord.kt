/*
 * Wraps one redo record whose head is read through the ITranStatusRecord properties, and whose
 * transaction status comes from the first byte of the body once the head's type has been checked.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

import kd.bos.olapServer.transactions.TransactionStatus

/**
 * Transaction status record: the body is the one status byte written by
 * LocalRedo.addTranStatusRecord.
 */
class TranStatusRecord(val head: RedoRecordHead, val body: ByteBuffer) : ITranStatusRecord {

    override val redoType: RedoType
        get() = head.type

    override val cubeId: Int
        get() = head.cubeId

    override val tid: Long
        get() = head.tid

    override val tranStatus: TransactionStatus
        get() {
            // Any other redo type fails here with IllegalArgumentException, so only records whose
            // head says TranStatus can give a status.
            require(head.type == RedoType.TranStatus)
            // The absolute get reads index 0 without moving the body's position, so repeated reads
            // give the same status.
            return TransactionStatus.byteToTranStatus(body.get(0))
        }

    override fun toString(): String {
        // This goes through the tranStatus getter, so printing a record with another head type
        // throws.
        return "cubeID: ${head.cubeId}, tid: ${head.tid}, tranStatus: $tranStatus\n"
    }
}
