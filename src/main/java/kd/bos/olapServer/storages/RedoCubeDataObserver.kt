/*
 * Logs cube changes to a local redo log for the transaction named by the context, reading tid,
 * cube and partition from the context on each call. The first insert, or the first update with
 * some defined value, writes an Active status record. Each such change then writes an insert or
 * update record. A force writes Committed and flushes to slaves.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.allValuesIsUndefined
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.transactions.TransactionStatus

class RedoCubeDataObserver(
    private var localRedo: LocalRedo,
    private val ctx: ICubeDataObserverContext
) : ICubeDataObserver {
    private val cubeId get() = ctx.cubeId
    private val partitionId get() = ctx.partitionId
    private val tid get() = ctx.tid
    /**
     * Never reset, so one observer writes at most one Active record.
     */
    private var hasAddTranActiveRecord = false
    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        if (!hasAddTranActiveRecord) {
            localRedo.addTranStatusRecord(tid, cubeId, TransactionStatus.Active)
            hasAddTranActiveRecord = true
        }
        localRedo.addInsertRecord(tid, cubeId, partitionId, ctx.keyInPartition, value)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        // Updates whose values are all undefined write nothing and do not trigger the Active
        // record.
        if (!value.allValuesIsUndefined()) {
            if (!hasAddTranActiveRecord) {
                localRedo.addTranStatusRecord(tid, cubeId, TransactionStatus.Active)
                hasAddTranActiveRecord = true
            }
            localRedo.addUpdateRecord(tid, cubeId, partitionId, ctx.index, value)
        }
    }

    override fun onForcePartition() {
        localRedo.forceMerge()
    }

    override fun onForce() {
        // Written even if no Active record was logged.
        localRedo.addTranStatusRecord(tid, cubeId, TransactionStatus.Committed)
        localRedo.flushSyncSlaves()
    }
}
