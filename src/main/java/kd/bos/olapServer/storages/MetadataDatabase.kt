/*
 * Creates the metadata store on first access and serves writer contexts and built Cubes under one
 * read-write lock. If the store does not exist yet, createDatabase imports any cube.json found in
 * the folder, then renames that file aside. A writer context holds the write lock until it is
 * closed. Each save builds, persists and hands the builder to onSaved, and the next build() uses
 * that builder instead of loading storage. build() keeps the Cube it returns, and the next writer
 * context starts from that Cube.
 */
package kd.bos.olapServer.storages

import java.io.Closeable
import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.CubeBuilder
import kd.bos.olapServer.metadata.builds.FileFormatChecker
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.metadata.xObjectStorages.XObjectSession
import kd.bos.olapServer.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res

/**
 * Subclasses supply the storage format, the existence test, the import step and the file names
 * that copyTo copies.
 */
abstract class MetadataDatabase(protected val path: String) : Closeable, IMetadataDatabase {

    protected abstract fun open(isReadonly: Boolean): XObjectStorage

    protected abstract fun existDatabase(): Boolean

    /**
     * existCubeBuilder comes from an existing cube.json, or is null when there is none.
     */
    protected abstract fun createDatabaseCore(existCubeBuilder: CubeBuilder?)

    private fun getStorage(isReadonly: Boolean): XObjectStorage {
        // Fails with IllegalArgumentException once close() has run.
        require(!_isClosed)
        if (!_isInitialized)
            init()
        return open(isReadonly)
    }

    @Volatile
    private var _isInitialized = false
    /**
     * Double-checked with the volatile flag, so concurrent first callers create the database only
     * once.
     */
    private fun init() {
        synchronized(this) {
            if (!_isInitialized) {
                if (!existDatabase())
                    createDatabase()
                _isInitialized = true
            }
        }
    }

    companion object {
        private class TempCubeJson {
            var metadataVersion: String = ""
        }

        /**
         * Throws only when a version is parsed and it is newer than the server's; a missing,
         * unparsable or unread version passes.
         */
        fun checkMetadataVersionFromCubeJson(jsonFile: File) {
            val currentServerVersion: Version = Version.currentVersion ?: Version(5, 3)
            var version: Version? = null
            try {
                // A file whose length falls outside this range is not parsed, so version stays
                // null and no check follows.
                if (jsonFile.length() in 28L..34L) {
                    val txt = jsonFile.readText(Charsets.UTF_8)
                    if (txt.contains("metadataVersion")) {
                        val obj = JsonHelper.mapper.readValue(txt, TempCubeJson::class.java)
                        version = Version.createVersion(obj.metadataVersion)
                    }
                }
            } catch (ex: Exception) {
                // an unreadable cube.json is treated as having no version
            }
            if (version != null && version.compareTo(currentServerVersion) > 0)
                throw Res.getRuntimeException(Res.MetadataXFileDatabaseException_1, currentServerVersion, version)
        }
    }

    protected open fun createDatabase() {
        FileTools.autoMakeDir(path)
        val jsonFile = Paths.get(path, "cube.json").toFile()
        val existCubeBuilder  =
            if (jsonFile.exists()) {
                checkMetadataVersionFromCubeJson(jsonFile)
                val cb: CubeBuilder = JsonHelper.mapper.reader(CubeBuilder::class.java).readValue(jsonFile)
                FileFormatChecker(jsonFile.parent, cb).repair()
                cb
            }
            else
                null
        // Runs before the rename below, so if it throws, cube.json stays where it was.
        createDatabaseCore(existCubeBuilder)

        if (existCubeBuilder != null) {
            // Picks the first free name among cube.json.old, cube.json.old1 … cube.json.old99. For
            // example, if the first two exist, the file becomes cube.json.old2. If none can be
            // used, it throws on i == 100.
            for (i in 0..100) {
                if (i == 100)
                    throw RuntimeException("too much cube.json.old !")
                val f = File(jsonFile.parent, "cube.json.old" + if (i == 0) "" else i.toString())
                if (!f.exists() && jsonFile.renameTo(f))
                    break
            }
        }
        // cube.json is left holding only a metadataVersion field, and
        // checkMetadataVersionFromCubeJson reads that field.
        jsonFile.writeText("""{"metadataVersion": "${Cube.metadataRequireServerMinVersion}"}""")
    }

    private val _lock = ReentrantReadWriteLock()

    /**
     * Set by onSaved and used once by the next build(), which clears it.
     */
    private var _lastCubeBuilder: CubeBuilder? = null
    /**
     * Set by build() and cleared by onSaved, so it only ever matches what was last built.
     */
    private var _lastCube: Cube? = null

    /**
     * The write lock stays held after return and is released by the context's close(). On any
     * failure here, the storage is closed and the lock is released before rethrowing.
     */
    override fun createWriterContext(): IMetadataWriterContext {
        val writeLock = _lock.writeLock()
        writeLock.lock()
        var storage: XObjectStorage? = null
        try {
            storage = getStorage(false)
            // Reusing the last built Cube avoids reloading every object from storage. Only when no
            // build has followed the last save is the full object set loaded.
            val cubeBuilder = tryGetCubeBuilderFromLastBuild(storage) ?: getCubeBuilderFromDB(storage)
            val session = cubeBuilder.x.session!!
            return MetadataWriterContext(cubeBuilder, session, storage, writeLock, this)
        }
        catch (ex: Exception) {
            storage?.close()
            writeLock.unlock()
            throw ex
        }
    }

    /**
     * Owns the storage and the write lock. A second close() does nothing, so the lock is unlocked
     * only once.
     */
    private class MetadataWriterContext(
        override val cubeBuilder: CubeBuilder,
        private val session: XObjectSession,
        private val storage: XObjectStorage,
        private val writeLock: ReentrantReadWriteLock.WriteLock,
        private val db: MetadataDatabase
    ) : Closeable, IMetadataWriterContext {

        private var _isClosed = false
        override val isClosed: Boolean get() = _isClosed

        override fun close() {
            if (!_isClosed) {
                storage.close()
                writeLock.unlock()
                _isClosed = true
            }
        }

        override fun save() {
            // Built first, so a change the builders refuse throws before anything is written.
            cubeBuilder.build()
            session.save()
            // Runs only after session.save() succeeded, so the remembered builder always reflects
            // persisted data.
            db.onSaved(this, cubeBuilder, storage)
        }

    }

    protected open fun onSaved(ctx: IMetadataWriterContext, builder: CubeBuilder, storage: XObjectStorage) {
        _lastCubeBuilder = builder
        // The last built Cube no longer matches storage; until the next build succeeds, writers
        // load from storage.
        _lastCube = null
    }

    /**
     * If a save preceded this call, its builder is built without opening storage. Otherwise every
     * object is loaded from a read-only storage, which is closed in finally.
     */
    override fun build(): Cube {
        val readLock = _lock.readLock()
        readLock.lock()
        var storage: XObjectStorage? = null
        try {
            val cubeBuilder =
                _lastCubeBuilder?.also { _lastCubeBuilder = null }
                    ?: run {
                        storage = getStorage(true)
                        // storage is a captured var, hence the non-null assertion after assigning
                        // it.
                        getCubeBuilderFromDB(storage!!)
                    }

            return cubeBuilder.build().also {
                _lastCube = it
            }
        }
        finally {
            storage?.close()
            readLock.unlock()
        }
    }

    private fun getCubeBuilderFromDB(storage: XObjectStorage): CubeBuilder {
        val session = XObjectSession.loadAll(storage)
        val xCube = session.getOrCreateObject("__root__")
        val cubeBuilder = CubeBuilder(xCube)
        return cubeBuilder
    }

    /**
     * Wraps the cached Cube in a fresh builder attached to a new session on the writer's storage.
     * It returns null when no build has happened since the last save.
     */
    private fun tryGetCubeBuilderFromLastBuild(storage: XObjectStorage): CubeBuilder? {
        val lastCube = _lastCube
        if (lastCube != null) {
            val session = storage.createSession()
            val newBuilder = CubeBuilder(lastCube)
            session.addObjectOnOpen(newBuilder.x)
            return newBuilder
        }
        else
            return null
    }


    /**
     * The write lock keeps writers and builds out while copying. File.copyTo throws if a target
     * file already exists, and files copied before the failure remain.
     */
    override fun copyTo(targetPath: String) {
        val writeLock = _lock.writeLock()
        writeLock.lock()
        try {
            for (file in fileNames) {
                val source = Paths.get(path, file).toFile()
                val target = Paths.get(targetPath, file).toFile()
                source.copyTo(target)
            }
        }
        finally {
            writeLock.unlock()
        }
    }

    @Volatile
    private var _isClosed: Boolean = false
    /**
     * Taking the write lock makes close wait for locks held on other threads. Afterwards
     * getStorage rejects every call.
     */
    override fun close() {
        if (!_isClosed) {
            val writeLock = _lock.writeLock()
            writeLock.lock()
            try {
                _isClosed = true;
            }
            finally {
                writeLock.unlock()
            }
        }
    }
}
