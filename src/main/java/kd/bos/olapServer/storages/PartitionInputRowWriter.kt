/*
 * Routes the dimension-keyed writes of one transaction into per-partition input row lists, and
 * holds the write lock of only the partition currently being written. Each write first resolves
 * its partition. Moving to a different partition forces the previous list, raises
 * onForcePartition, releases the old lock and takes the new one. An optional observer, created
 * from a plugin event at construction, receives every counted add and update with keys that are
 * not partition-marked, and is notified again on force. force() commits the transaction, while
 * close() releases the lock and rolls back a transaction that is still active.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionaryObserver
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.dataEntities.allValuesIsUndefined
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.EmptyPartitionItem
import kd.bos.olapServer.metadata.IPartitionItem
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer.transactions.ITransaction
import kd.bos.olapServer.transactions.TransactionStatus
import kotlin.system.measureNanoTime

class PartitionInputRowWriter(
        private val cubeWorkspace: CubeWorkspace
        , private val _tran: ITransaction
        , override val strategy: IAddOrUpdateStrategy<IMeasureValues>?
        , private val subCubeWorkspaces: Array<PartitionCubeWorkspace>) : IInputRowWriter, ICubeDataObserverContext, IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {
    private val creatingEventArgs = InputRowWriterCreatingEventArgs(this)
    private inline val metadata: Cube get() = cubeWorkspace.metadata

    /**
     * Total nanoseconds spent acquiring partition write locks, summed over every switchLock call.
     */
    private var _lockTime: Long = 0
    override val writeLockTime get() = _lockTime

    private var currentLock: Closeable? = null
    private var currentInputRowList: InputRowList? = null
    /**
     * -1 means no partition is selected yet, which also makes switchLock skip onForcePartition on
     * the first acquisition.
     */
    private var currentPartitionPosition: Int = -1
    private var currentPartitionItem: IPartitionItem = EmptyPartitionItem
    private var currentObserver: ICubeDataObserver?
    private var currentMarkKey: MarkDimensionKeys = MarkDimensionKeys(cubeWorkspace.metadata, EmptyDimensionKeys)

    /**
     * Counts writes since the last partition flush; it is folded into writeCount and reset to zero
     * whenever onForcePartition is raised.
     */
    private var partitionWriteCount: Int = 0
    private var writeCount: Long = 0

    init {
        cubeWorkspace.inputRowWriterCreating(cubeWorkspace.plugins.context, creatingEventArgs)
        currentObserver = creatingEventArgs.createCubeDataObserver()
    }

    /**
     * baseKeys is set only after the partition lookup, because a partition switch replaces
     * currentMarkKey with a fresh instance and an earlier assignment would be lost.
     */
    private fun getSubInputRowList(key: IDimensionKeys): InputRowList {
        val p = metadata.partition.getPartitionPosition(key)
        val result = getSubInputRowList(p)
        currentMarkKey.baseKeys = key
        return result
    }

    private fun getSubInputRowList(p: Int): InputRowList {
        var result = currentInputRowList
        // A switch happens when the partition changes or nothing is selected yet, so consecutive
        // writes to the same partition reuse the held lock and list.
        if (p != currentPartitionPosition || result == null) {
            val subCubeWorkspace = switchLock(p, result)
            currentPartitionPosition = p
            currentMarkKey = MarkDimensionKeys(subCubeWorkspace.metadata, EmptyDimensionKeys)
            currentPartitionItem = subCubeWorkspace.partitionItem
            result = subCubeWorkspace.inputRowList
            currentInputRowList = result
        }
        // flush and re-acquire the partition lock after a large batch of writes
        if (partitionWriteCount >= 500000) {
            // Passing the same position releases and re-takes this partition's lock and resets
            // partitionWriteCount, so a long run in one partition is flushed at the 500000th
            // counted write instead of holding the lock throughout.
            switchLock(p, result)
        }
        return result
    }

    /**
     * Order matters here: the outgoing list is forced and the observer notified while the old lock
     * is still held, and only then is that lock closed and the new partition's write lock
     * acquired.
     */
    private fun switchLock(p: Int, inputRowList: InputRowList?): PartitionCubeWorkspace {
        writeCount += partitionWriteCount
        inputRowList?.force()
        if (currentPartitionPosition >= 0 && partitionWriteCount > 0) {
            currentObserver?.onForcePartition()
            partitionWriteCount = 0
        }
        currentLock?.close()
        val subCubeWorkspace = subCubeWorkspaces[p]
        _lockTime += measureNanoTime {
            currentLock = subCubeWorkspace.dataLock.writeLock
        }
        return subCubeWorkspace
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        // Passing this routes InputRowList's add and update callbacks through onAdded and
        // onUpdated below, and with no observer no callback is passed at all.
        val observer = if (currentObserver == null) null else this
        return getSubInputRowList(key).addOrUpdate(currentMarkKey, value, strategy, observer) < 0
    }

    override fun add(key: IDimensionKeys, values: IMeasureValues) {
        // A null strategy allows the add, otherwise canAdd() decides, and a refused add is dropped
        // without any error.
        if (strategy?.canAdd() != false) {
            _index = getSubInputRowList(key).add(currentMarkKey, values)
            partitionWriteCount++
            currentObserver?.onAdded(key, values)
        }
    }

    /**rowIndex is global row index*/
    override fun update(rowIndex: Long, values: IMeasureValues) {
        // The global row index packs the partition position and the row within that partition, and
        // RowIndexUtil splits out both halves.
        val index = RowIndexUtil.getPartitionRowIndex(rowIndex)
        val inputRowList = getSubInputRowList(RowIndexUtil.getPartitionPosition(rowIndex))
        // When the strategy supports it, the stored values and the incoming ones are combined into
        // the values that are actually written.
        val newValues = if (strategy != null && strategy.supportModifiedValue) {
            strategy.modifiedValue(inputRowList.getMeasureValues(index), values)
        }
        else values
        val key = inputRowList.update(index, newValues)
        if (currentObserver != null) {
            // Updates whose values are all undefined are still written but are neither reported
            // nor counted.
            if (!newValues.allValuesIsUndefined()) {
                _index = index
                // raise the event with the keys unmarked from the partition
                currentMarkKey.baseKeys = UnMarkDimensionKeys(cubeWorkspace.metadata, currentPartitionItem, key)
                partitionWriteCount++
                currentObserver!!.onUpdated(currentMarkKey.baseKeys, newValues)
            }
        }
    }

    /**
     * Writes straight to the given partition, bypassing the strategy, the observer and the write
     * counter.
     */
    override fun add(partionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        getSubInputRowList(partionId).add(key, values)
    }

    override fun update(partionId: Int, rowIndex: Int, values: IMeasureValues) {
        getSubInputRowList(partionId).update(rowIndex, values)
    }

    // called back by InputRowList.addOrUpdate, forwarded to the observer
    override fun onAdded(addIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
        val observer = currentObserver
        if (observer != null) {
            _index = addIndex
            partitionWriteCount++
            observer.onAdded(currentMarkKey.baseKeys, value)
        }
    }

    // called back by InputRowList.addOrUpdate, forwarded to the observer
    override fun onUpdated(updateIndex: Int, key: IDimensionKeys, value: IMeasureValues) {
        val observer = currentObserver
        if (observer != null) {
            if (!value.allValuesIsUndefined()) {
                _index = updateIndex
                partitionWriteCount++
                observer.onUpdated(currentMarkKey.baseKeys, value)
            }
        }
    }


    override val cubeId get() = cubeWorkspace.cubeId

    override val tid get() = _tran.version.id

    override val partitionId get() = currentPartitionPosition

    private var _index = -1
    override val index get() = _index

    /**
     * Recomposes the global row index from the current partition and the last row index recorded
     * by a write.
     */
    override val globalIndex get() = RowIndexUtil.getRowIndex(currentPartitionPosition, _index)

    override val keyInPartition: IDimensionKeys get() = currentMarkKey

    override val transactionId get() = _tran.version.id

    /**
     * writeCount gathers all counted writes, and onForce fires only if at least one was counted,
     * while the commit happens whether or not an observer exists.
     */
    override fun force() {
        currentInputRowList?.force()
        currentObserver?.let {
            writeCount += partitionWriteCount
            if (writeCount > 0) {
                if (partitionWriteCount > 0) {
                    it.onForcePartition()
                    partitionWriteCount = 0
                }
                it.onForce()
            }
        }
        _tran.commit()
    }

    /**
     * Releases the held lock first, then rolls back the transaction if it is still Active.
     */
    override fun close() {
        currentLock?.close()
        if (_tran.state == TransactionStatus.Active) {
            _tran.rollback()
        }
    }
}
