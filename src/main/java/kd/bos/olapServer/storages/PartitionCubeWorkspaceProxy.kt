/*
 * Presents a partitioned cube as one workspace by keeping one PartitionCubeWorkspace per partition
 * item, each in a sub-directory named by the item's key. Writers, query sessions, row counts, gc
 * and close all fan out over that array. Metadata events go through a PartitionCubeMetadataStorage
 * built on the same array. A metadata update returns a new proxy instead of changing this one:
 * workspaces whose key survives are reused, new keys get fresh workspaces, and dropped ones are
 * closed.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.IPartitionItem
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.PartitionQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.transactions.TransactionManager

internal class PartitionCubeWorkspaceProxy : ICubeWorkspaceProxy {
    private val _owner: CubeWorkspace
    private val path: String
    private val _subCubeWorkspaces: Array<PartitionCubeWorkspace>
    private val _metadataStorage: PartitionCubeMetadataStorage
    private val _tranManager: TransactionManager

    constructor(owner: CubeWorkspace, metadataBase: IMetadataDatabase, path: String) {
        this._owner = owner
        this.path = path
        // Assigned after _owner and path because loading reads both, and before the storage, which
        // is built over this array.
        this._subCubeWorkspaces = loadPartitionCubeWorkspace()
        this._metadataStorage = PartitionCubeMetadataStorage(metadataBase, _subCubeWorkspaces)
        this._tranManager = TransactionManager.createTransactionManager(path)
    }

    /**
     * Used by onMetadataUpdated to wrap an array that is already built; a new TransactionManager
     * is still created for the same path.
     */
    private constructor(owner: CubeWorkspace, metadataBase: IMetadataDatabase, path: String, newSubCubeWorkspaces: Array<PartitionCubeWorkspace>) {
        this._owner = owner
        this.path = path
        this._subCubeWorkspaces = newSubCubeWorkspaces
        this._metadataStorage = PartitionCubeMetadataStorage(metadataBase, _subCubeWorkspaces)
        this._tranManager = TransactionManager.createTransactionManager(path)
    }

    private fun loadPartitionCubeWorkspace(): Array<PartitionCubeWorkspace> {
        val metadata = _owner.metadata
        val partition = metadata.partition
        val partitionItemList = partition.allPartitionItems
        return Array(partitionItemList.size) {
            val partitionItem = partitionItemList[it]
            createPartitionCubeWorkspace(metadata.getPartitionCubeMetadata(partitionItem), partitionItem)
        }
    }

    private fun createPartitionCubeWorkspace(subMetadata: Cube, partitionItem: IPartitionItem): PartitionCubeWorkspace {
        val subPath = Paths.get(path, partitionItem.key).toString()
        return PartitionCubeWorkspace(subMetadata, subPath, partitionItem)
    }

    override fun createMetadataLock(): ICubeMetadataLock {
        return CubeMetadataLock()
    }

    override val metadataStorage: ICubeMetadataStorage
        get() = _metadataStorage

    override val transactionManager: TransactionManager
        get() = this._tranManager

    override fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?): IInputRowWriter {
        // Each writer starts its own transaction.
        return PartitionInputRowWriter(_owner, _tranManager.beginTransaction(), strategy, _subCubeWorkspaces)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return PartitionQuerySession(_owner.metadata, query, _subCubeWorkspaces, isParallel)
    }

    override val rowCount: Long
        get() {
            // Adds up the partitions, e.g. 10 + 0 + 4 = 14; with no partitions the result is 0.
            var count = 0L
            for (subWorkspace in _subCubeWorkspaces) {
                count += subWorkspace.rowCount
            }

            return count
        }

    override fun gc(metadataLock: ICubeMetadataLock) {
        // The same metadata lock is passed to every partition's gc.
        for (subWorkspace in _subCubeWorkspaces) {
            subWorkspace.gc(metadataLock)
        }
    }

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        val currentWorkspaceDict = HashMap<String, PartitionCubeWorkspace>()
        for (subWorkspace in _subCubeWorkspaces) {
            currentWorkspaceDict[subWorkspace.partitionItem.key] = subWorkspace
        }
        val newPartitionItems = newMetadata.partition.allPartitionItems
        val newSubCubeWorkspaces = Array(newPartitionItems.size) {
            val partitionItem = newPartitionItems[it]
            // Because the entry is removed, a key that appears twice in the new list matches only
            // the first time; the second gets a new workspace at the same sub-path.
            val workspace = currentWorkspaceDict.remove(partitionItem.key)
            if (workspace == null) {
                createPartitionCubeWorkspace(newMetadata.getPartitionCubeMetadata(partitionItem), partitionItem)
            } else {
                workspace.onMetadataUpdated(newMetadata.getPartitionCubeMetadata(partitionItem), partitionItem)
                workspace
            }
        }
        // Whatever is left had no key in the new metadata, so those workspaces are closed here.
        for (subWorkspace in currentWorkspaceDict.values) {
            subWorkspace.close()
        }

        // The old proxy still references the reused workspaces, so closing it afterwards would
        // close workspaces this new proxy depends on.
        return PartitionCubeWorkspaceProxy(_owner, _metadataStorage.metadataBase, path, newSubCubeWorkspaces)
    }

    override val subWorkspaces: Iterator<AbstractCubeWorkspace>
        get() = _subCubeWorkspaces.iterator()

    override fun close() {
        for (subWorkspace in _subCubeWorkspaces) {
            subWorkspace.close()
        }
    }
}
