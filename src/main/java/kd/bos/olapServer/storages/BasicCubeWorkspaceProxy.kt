/*
 * Adapts a single BasicCubeWorkspace to the ICubeWorkspaceProxy interface for a CubeWorkspace
 * owner, adding a transaction manager for the same path. Writers, query sessions, gc, row count
 * and close all go to that one inner workspace. Metadata updates are applied to it in place, so
 * the same proxy is returned. Metadata storage is split: file access and building go to the
 * metadata database, while metadata events go to the inner workspace's current metadata storage.
 */
package kd.bos.olapServer.storages

import java.io.IOException

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.selects.BasicQuerySession
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.transactions.TransactionManager

internal class BasicCubeWorkspaceProxy(private val owner: CubeWorkspace, metadataBase: IMetadataDatabase, path: String) : ICubeWorkspaceProxy {
    /**
     * Reads the owner's metadata through the inline getter below, so the owner's metadata must be
     * available when this proxy is constructed.
     */
    private val _realWorkspace: BasicCubeWorkspace = BasicCubeWorkspace(this.metadata, path)
    private val _tranManager: TransactionManager = TransactionManager.createTransactionManager(path)

    override val subWorkspaces: Iterator<AbstractCubeWorkspace>
        get() {
            // Builds a new one-element array on each call, so each iterator is independent.
            val workspaces = arrayOf(this._realWorkspace)
            return workspaces.iterator()
        }

    private inline val metadata: Cube
        get() = this.owner.metadata

    override val transactionManager: TransactionManager
        get() = this._tranManager

    override val metadataStorage: ICubeMetadataStorage

    override val rowCount: Long
        get() = this._realWorkspace.rowCount.toLong()

    init {
        this.metadataStorage = BasicCubeMetadataStorage(metadataBase, this._realWorkspace)
    }

    override fun gc(metadataLock: ICubeMetadataLock) {
        this._realWorkspace.gc(metadataLock)
    }

    override fun close() {
        this._realWorkspace.close()
    }

    override fun createMetadataLock(): ICubeMetadataLock {
        return CubeMetadataLock()
    }

    override fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?): IInputRowWriter {
        // Each writer begins its own transaction and shares the inner workspace's data lock.
        return BasicInputRowWriter(this.owner, this._realWorkspace, this._tranManager.beginTransaction(), strategy, this._realWorkspace.dataLock)
    }

    override fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return BasicQuerySession(this._realWorkspace, query, isParallel)
    }

    override fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy {
        this._realWorkspace.onMetadataUpdated(newMetadata)
        return this
    }

    private class BasicCubeMetadataStorage(private val _metadataBase: IMetadataDatabase, private val _realCubeWorkspace: AbstractCubeWorkspace) : ICubeMetadataStorage, IMetadataDatabase {
        override val fileNames: Array<String>
            get() = this._metadataBase.fileNames

        override fun invokeEvent(event: MetadataEvent) {
            // Looks up metadataStorage on every event, so after onMetadataUpdated events reach the
            // replacement storage rather than the first one.
            this._realCubeWorkspace.metadataStorage.invokeEvent(event)
        }

        override fun build(): Cube {
            return this._metadataBase.build()
        }

        @Throws(IOException::class)
        override fun close() {
            this._metadataBase.close()
        }

        override fun copyTo(targetPath: String) {
            this._metadataBase.copyTo(targetPath)
        }

        override fun createWriterContext(): IMetadataWriterContext {
            return this._metadataBase.createWriterContext()
        }
    }
}
