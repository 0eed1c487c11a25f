/*
 * Represents one open cube. Metadata is read from path and built into a Cube, and writers,
 * queries, row counts and transactions are passed to a proxy chosen by whether the cube is
 * partitioned. onMetadataUpdated rebuilds the Cube and either lets the current proxy adapt or,
 * when partitioning switches on or off, creates a new proxy and closes the old one. gc and close
 * both use the metadata lock obtained from the first proxy.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.common.INVALID_CUBE_ID
import java.security.MessageDigest

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.monitorReports.HealthReportContainer
import kd.bos.olapServer.replication.CubeRedoQueue
import kd.bos.olapServer.security.AccessStrategyCollection
import kd.bos.olapServer.selects.IQuerySession
import kd.bos.olapServer.selects.Query
import kd.bos.olapServer.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer.storages.plugins.PluginCollection
import kd.bos.olapServer.transactions.TransactionManager

class CubeWorkspace(private val path: String, val cubeId: Int = INVALID_CUBE_ID) {

    private val _metadataBase: IMetadataDatabase = IMetadataDatabase.readFrom(this.path)
    private val pluginContext = CubeWorkspacePluginContext(this)

    val plugins = PluginCollection<CubeWorkspacePlugin, CubeWorkspacePluginContext>(pluginContext)
    @Volatile
    private var _metadata: Cube = _metadataBase.build()

    val metadata: Cube
        get() = this._metadata

    val accessStrategies = AccessStrategyCollection()
    val healthReports = HealthReportContainer(accessStrategies)

    /**
     * Declared after _metadata because createProxy reads it, and Kotlin initializes properties in
     * declaration order.
     */
    private var _cubeWorkspaceProxy = this.createProxy()
    private fun createProxy(): ICubeWorkspaceProxy {
        return if (_metadata.enabledPartition)
            PartitionCubeWorkspaceProxy(this, _metadataBase, path)
        else
            BasicCubeWorkspaceProxy(this, _metadataBase, path)
    }

    val subWorkspaces: Iterator<AbstractCubeWorkspace>
        get() = _cubeWorkspaceProxy.subWorkspaces

    val metadataStorage: ICubeMetadataStorage
        get() = _cubeWorkspaceProxy.metadataStorage

    /**
     * This val is created once from the first proxy and kept when the proxy is later replaced, so
     * all later callers share this lock.
     */
    val metadataLock: ICubeMetadataLock = _cubeWorkspaceProxy.createMetadataLock()

    fun createWriter(strategy: IAddOrUpdateStrategy<IMeasureValues>? = null): IInputRowWriter {
        return _cubeWorkspaceProxy.createWriter(strategy)
    }

    internal fun createQuerySession(query: Query, isParallel: Boolean): IQuerySession {
        return _cubeWorkspaceProxy.createQuerySession(query, isParallel)
    }

    val rowCount: Long
        get() = _cubeWorkspaceProxy.rowCount

    val transactionManager: TransactionManager
        get() = _cubeWorkspaceProxy.transactionManager

    /**
     * Hashes the decimal text of cubeId, then the cube name as UTF-8 bytes, so the result changes
     * only when the id or the name changes.
     */
    val md5: ByteArray
        get() {
            val md = MessageDigest.getInstance("MD5")
            md.update(cubeId.toString().toByteArray())
            md.update(_metadata.name.toByteArray())
            return md.digest()
        }

    fun onMetadataUpdated() {
        val newMetadata = _metadataBase.build()
        // The rebuilt metadata must belong to the same cube. A different name throws
        // IllegalArgumentException before any state changes.
        require(newMetadata.name == _metadata.name)

        val oldEnabledPartition = _metadata.enabledPartition
        val newEnabledPartition = newMetadata.enabledPartition
        // _metadata is volatile and is set before the proxy is replaced, so createProxy below
        // builds from the new Cube.
        _metadata = newMetadata

        _cubeWorkspaceProxy =
            if (oldEnabledPartition == newEnabledPartition)
                _cubeWorkspaceProxy.onMetadataUpdated(newMetadata)
            else {
                // The new proxy is built before the old one is closed.
                val proxy = createProxy()
                _cubeWorkspaceProxy.close()
                proxy
            }
    }

    val replayRedo = CubeRedoQueue()

    val inputRowWriterCreating = EventHandlerList<CubeWorkspacePluginContext, InputRowWriterCreatingEventArgs>()
    val collecting = EventHandlerList<CubeWorkspacePluginContext, EventArgs>()

    fun gc() {
        // The proxy is collected under the metadata lock first, then the collecting handlers are
        // notified with the plugin context.
        _cubeWorkspaceProxy.gc(metadataLock)
        collecting(pluginContext, EventArgs.Default)
    }

    @Volatile
    var isClosed = false
        private set

    fun close() {
        // This check runs without the lock. Repeating it inside the write lock means concurrent
        // close calls run the teardown only once.
        if (isClosed) {
            return
        }

        metadataLock.enterWrite {
            if (!isClosed) {
                // The proxy, then the metadata database, then the plugins are closed while the
                // write lock keeps readers out.
                _cubeWorkspaceProxy.close()
                _metadataBase.close()
                plugins.close()
                isClosed = true
            }
        }
    }
}
