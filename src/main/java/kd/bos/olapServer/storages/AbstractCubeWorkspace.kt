/*
 * Owns the storage objects of one cube at one path: a data storage, a resource pool over it and a
 * metadata storage over both. The data lock and the change-version manager last for the
 * workspace's whole life. The three storage objects sit in volatile fields and are replaced
 * together when metadata changes, so readers using the getters see the current set. Row data, row
 * count and selector contexts all come from whichever resource pool is current.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.storages.selectors.SelectorContext

abstract class AbstractCubeWorkspace(@Volatile private var _metadata: Cube, private val path: String) {
    @Volatile
    private var _dataStorage: CubeDataStorage
    val dataLock: CubeDataLock
    private val _changeVersionManager: ChangeVersionManager
    @Volatile
    private var _resourcePool: CubeResourcePool
    @Volatile
    private var _metadataStorage: CubeMetadataStorage

    val dataStorage: CubeDataStorage
        get() = this._dataStorage

    val resourcePool: CubeResourcePool
        get() = this._resourcePool

    val metadataStorage: CubeMetadataStorage
        get() = this._metadataStorage

    val metadata: Cube
        get() = this._metadata

    val inputRowList: InputRowList
        get() = this.resourcePool.inputRowList

    val rowCount: Int
        get() = this.resourcePool.rowCount

    init {
        this._dataStorage = CubeDataStorage(this._metadata, DefaultByteBufferProvider(this.path), false)
        this.dataLock = CubeDataLock()
        this._changeVersionManager = ChangeVersionManager()
        this._resourcePool = CubeResourcePool(this._dataStorage, this._changeVersionManager)
        // Must come after the resource pool is assigned, since resourcePool reads _resourcePool.
        this._metadataStorage = CubeMetadataStorage(this.resourcePool, this.path, this._dataStorage)
    }

    fun onMetadataUpdated(newMetadata: Cube) {
        require(newMetadata.name == this._metadata.name)
        this._metadata = newMetadata
        // The new storage objects are built before the old pool is closed and before any field is
        // swapped. The same change-version manager is passed on, so the version bumped below is
        // shared with the new pool.
        val dataStorage = CubeDataStorage(newMetadata, DefaultByteBufferProvider(this.path), false)
        val resourcePool = CubeResourcePool(dataStorage, this._changeVersionManager)
        val metadataStorage = CubeMetadataStorage(resourcePool, this.path, dataStorage)
        this._resourcePool.close()
        this._changeVersionManager.updateChangeVersion()
        this._dataStorage = dataStorage
        this._resourcePool = resourcePool
        this._metadataStorage = metadataStorage
    }

    fun gc(metadataLock: ICubeMetadataLock) {
        this.resourcePool.gc(metadataLock, this.dataLock)
    }

    fun createSelectorContext(): SelectorContext {
        return SelectorContext(this.resourcePool)
    }

    fun close() {
        this.dataLock.writeLock.use { this.resourcePool.close() }
    }
}
