/*
 * Stores metadata in three XFileStorage files, and the entries file alone decides whether the
 * database exists. open refuses a storage whose recorded version is newer than the running server.
 * createDatabaseCore writes an imported builder's objects and deletes all three files if anything
 * fails. After every save, the version recorded in storage is raised to the one the current
 * metadata requires.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer.tools.Res

class MetadataXFileDatabase(path: String) : MetadataDatabase(path) {

    companion object {
        const val CubeBucketsFileName = "cube.metaB"
        const val CubeEntriesFileName = "cube.metaE"
        const val CubeHeapFileName = "cube.metaH"

        /**
         * Only raises the stored version: an equal or newer stored value is left unchanged.
         */
        private fun updateCurrentMetadataVersion(storage: XFileStorage) {
            val fVersion = storage.getMetadataVersion()
            val cVersion = Cube.metadataRequireServerMinVersion
            if (cVersion > fVersion)
                storage.setMetadataVersion(cVersion)
        }
    }

    /**
     * One provider per database, shared by every open() call.
     */
    private val provider = DefaultByteBufferProvider(path)

    override fun open(isReadonly: Boolean): XObjectStorage {
        val storage = XFileStorage.open(provider, isReadonly)
        val minVersion = storage.getMetadataVersion()
        val currentVersion = Version.currentVersion ?: Version(5, 3)
        // An empty stored version skips the check.
        if (!minVersion.isEmpty && minVersion > currentVersion) {
            // Closed before throwing, so a rejected storage is not left open.
            storage.close()
            throw Res.getRuntimeException(Res.MetadataXFileDatabaseException_1, currentVersion, minVersion)
        }
        return storage
    }

    override fun existDatabase(): Boolean {
        val metaEFile = Paths.get(path, CubeEntriesFileName).toFile()
        return metaEFile.exists()
    }

    override fun createDatabaseCore(existCubeBuilder: CubeBuilder?) {
        try {
            // With no builder, nothing is written here.
            if (existCubeBuilder != null) {
                XFileStorage.open(this.path, false).use { storage ->
                    val session = XObjectSession(storage)
                    session.addObjectOnCreate(existCubeBuilder.x)
                    session.save()
                    updateCurrentMetadataVersion(storage)
                }
            }
        } catch (ex: Exception) {
            // Deleting all three files makes existDatabase report false, so the next init attempts
            // creation again.
            Paths.get(path, CubeEntriesFileName).toFile().delete()
            Paths.get(path, CubeBucketsFileName).toFile().delete()
            Paths.get(path, CubeHeapFileName).toFile().delete()
            throw ex
        }
    }

    override val fileNames: Array<String> get() = arrayOf(
        CubeBucketsFileName, CubeEntriesFileName, CubeHeapFileName,
    )

    override fun onSaved(ctx: IMetadataWriterContext, builder: CubeBuilder, storage: XObjectStorage) {
        // The cast holds because storage comes from open(), which returns an XFileStorage.
        updateCurrentMetadataVersion(storage as XFileStorage)
        super.onSaved(ctx, builder, storage)
    }
}
