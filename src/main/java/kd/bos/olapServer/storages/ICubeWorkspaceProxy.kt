/*
 * Declares a closeable workspace facade that exposes metadata storage and a transaction manager,
 * and creates metadata locks. It also creates row writers, with an optional add-or-update
 * strategy, and query sessions. It reports a row count and sub-workspaces, runs gc under a given
 * metadata lock, and returns a proxy when given new Cube metadata.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.transactions.TransactionManager

internal interface ICubeWorkspaceProxy : Closeable {
    val metadataStorage: ICubeMetadataStorage
    val transactionManager: TransactionManager
    fun createMetadataLock(): ICubeMetadataLock

    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>?): IInputRowWriter
    fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession

    val rowCount: Long
    fun gc(metadataLock: ICubeMetadataLock)
    val subWorkspaces: Iterator<AbstractCubeWorkspace>
    fun onMetadataUpdated(newMetadata: Cube): ICubeWorkspaceProxy
}
