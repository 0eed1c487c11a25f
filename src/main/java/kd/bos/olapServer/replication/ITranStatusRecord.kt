/*
 * A redo record that carries the TransactionStatus of its transaction.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.transactions.TransactionStatus

interface ITranStatusRecord : IRedoRecord {
    val tranStatus: TransactionStatus
}
