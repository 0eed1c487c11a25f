/*
 * Keeps the server-wide registry of cube workspaces, keyed by upper-cased cube name and held in
 * lazy holders, so a CubeWorkspace is opened from disk only when first looked up. Metadata is read
 * from rootPath and swapped in through a volatile field whenever it is rebuilt. The registry is
 * then reconciled against it: new cubes gain a holder and missing ones lose it. A state flag gates
 * public lookups, and close moves it through closing to closed after closing every loaded cube in
 * parallel. A single-thread scheduler drives periodic gc, and free disk space is sampled to raise
 * or clear a health report.
 */
package kd.bos.olapServer.storages

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.ClosedFileSystemException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

import kd.bos.olapServer.backup.CubeBackup
import kd.bos.olapServer.backup.CubeRecovery
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.EventArgs
import kd.bos.olapServer.common.EventHandlerList
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.function.FunctionManager
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.IdGenerator
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.monitorReports.HealthReport
import kd.bos.olapServer.monitorReports.HealthReportContainer
import kd.bos.olapServer.monitorReports.HealthReportLevel
import kd.bos.olapServer.security.AccessStrategyCollection
import kd.bos.olapServer.security.PrivilegeType
import kd.bos.olapServer.storages.plugins.CubeWorkspaceEventArgs
import kd.bos.olapServer.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer.storages.plugins.PluginCollection
import kd.bos.olapServer.storages.pools.ObjectPool
import kd.bos.olapServer.tools.Res

import kotlin.concurrent.thread
import kotlin.concurrent.write

class OlapWorkspace(olapMetadata: OlapMetadata, val rootPath: String) {

    /**
     * Volatile so other threads see the object swapped in by reBuildMetadata or recoveryOlap
     * without taking a lock.
     */
    @Volatile
    private var olapMetadata: OlapMetadata = olapMetadata
    val metadata: OlapMetadata get() = olapMetadata

    // key 固定为 cube name 大写。
    private val _workspaces: ConcurrentHashMap<String, Lazy<CubeWorkspace>>
    private val _idGenerator: IdGenerator
    val accessStrategies: AccessStrategyCollection = AccessStrategyCollection()
    val healthReports = HealthReportContainer(this.accessStrategies)

    fun assignNextId(): Int {
        return this._idGenerator.assignNextId()
    }

    val lockManager = OlapLockManager()

    // 0: 初始化中, 1: 可用, 4: 关闭中, 5: 已关闭
    @Volatile
    private var _state = 0

    init {
        this._workspaces = ConcurrentHashMap(olapMetadata.cubes.count)
        this._idGenerator = IdGenerator(this.rootPath)
        // Only lazy holders are registered here and no CubeWorkspace is built yet, so the plugin
        // and event fields declared further down are initialized before any loading lambda runs.
        this.buildOlapWorkspaces(this.olapMetadata)
        this.lockManager.markIsFormal(this.olapMetadata.cubes)
        this._state = 1
    }

    /**
     * Adds a holder for each cube that lacks one, then drops keys the new metadata no longer
     * contains. Existing holders are left alone, so an already loaded cube keeps its instance.
     */
    private fun buildOlapWorkspaces(newMetadata: OlapMetadata) {
        for (cube in newMetadata.cubes) {
            val cubeId = cube.id
            val key = cube.name.uppercase()
            if (!this._workspaces.containsKey(key)) {
                this.putWorkspace(cubeId, cube.name)
            }
        }

        val removedCubes: MutableList<String> = ArrayList()
        for (cubeName in this._workspaces.keys()) {
            if (!newMetadata.cubes.contains(cubeName)) {
                removedCubes.add(cubeName)
            }
        }
        for (it in removedCubes) {
            this._workspaces.remove(it)
        }
    }

    /**
     * putIfAbsent keeps an existing holder, so a second call for the same name never replaces a
     * loaded workspace.
     */
    private fun putWorkspace(cubeId: Int, cubeName: String) {
        val key = cubeName.uppercase()
        this._workspaces.putIfAbsent(key, lazy(LazyThreadSafetyMode.SYNCHRONIZED) {     // 用lazy让 CubeWorkspace 第一次访问时才 new。
            val cubeDataPath = Paths.get(this.rootPath, cubeName).toString()
            val workspace = CubeWorkspace(cubeDataPath, cubeId)
            // Exact, case-sensitive match: a folder opened as "sales" whose stored name is "Sales"
            // fails here, although both map to key "SALES". The holder stays uninitialized, so the
            // next access retries.
            if (cubeName != workspace.metadata.name) {
                throw IllegalArgumentException("cubeName:$cubeName, but metadata.Name:${workspace.metadata.name}")
            }
            this.onCubeWorkspaceLoading(CubeWorkspaceEventArgs(workspace.plugins.context))
            workspace
        })
    }

    private val pluginContext = OlapWorkspacePluginContext(this)
    val plugins = PluginCollection<OlapWorkspacePlugin, OlapWorkspacePluginContext>(this.pluginContext)
    val functions = FunctionManager.createDefault()

    // 每次 new CubeWorkspace 时调用。
    val cubeWorkspaceLoading = EventHandlerList<OlapWorkspacePluginContext, CubeWorkspaceEventArgs>()

    private fun onCubeWorkspaceLoading(e: CubeWorkspaceEventArgs) {
        this.cubeWorkspaceLoading.invoke(this.pluginContext, e)
    }

    //region pool
    private val _tempPool = lazy { ByteBufferResourcePool("") }
    /**
     * Created on first use; gc and close touch it only if it already exists.
     */
    val tempPool: ByteBufferResourcePool get() {
        return this._tempPool.value
    }
    /**
     * One thread, so scheduled gc passes never overlap.
     */
    private val gcPool: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    private var _lastGcNanoTime: Long = 0
    val collecting = EventHandlerList<OlapWorkspacePluginContext, EventArgs>()
    //endregion

    companion object {
        // Seconds between gc runs, ten more than ObjectPool.resourceTimeout; it is mutable, so it
        // can be changed before startGC.
        var GcTimePeriod: Long = ObjectPool.resourceTimeout + 10L
    }

    /**
     * Taken only by close, so that concurrent close calls run one after another.
     */
    private val _stateLock = ReentrantReadWriteLock()

    /**
     * Forces the lazy holder: the first call for a cube opens it and fires cubeWorkspaceLoading.
     * An unknown name throws.
     */
    fun getCubeWorkspace(cubeName: String): CubeWorkspace {
        this.checkState()
        val lazyObj = this._workspaces[cubeName.uppercase()] ?: throw Res.getRuntimeException(Res.OlapWorkspaceException_1, cubeName )
        return lazyObj.value
    }

    /**
     * 获取已加载的 CubeWorkspace 实例。
     */
    internal fun getLoadedWorkspaces(): List<CubeWorkspace> {
        // Snapshots the holders and never forces one, so cubes that were never opened stay
        // unloaded.
        return this._workspaces.values.toTypedArray().mapNotNull { if (it.isInitialized()) it.value else null }
    }

    /**
     * Returns null for an unknown name, but a known name is still loaded if it was not already.
     */
    fun tryGet(cubeName: String): CubeWorkspace? {
        this.checkState()

        val lazyObj = this._workspaces[cubeName.uppercase()]
        if (lazyObj == null) return null
        return lazyObj.value
    }

    fun tryGetByCubeId(cubeId: Int): CubeWorkspace? {
        return this.metadata.cubes.tryGetCubeNameById(cubeId)?.let { cubeName -> this.tryGet(cubeName) }
    }

    fun getCubeWorkspaceByCubeId(cubeId: Int): CubeWorkspace {
        return this.getCubeWorkspace(this.metadata.cubes.getCubeNameById(cubeId))
    }

    /**
     * A workspace that was never loaded counts as free, since nobody can hold its metadata lock.
     */
    fun isFree(): Boolean {
        for (it in this._workspaces.entries) {
            val v = it.value
            if (v.isInitialized() && v.value.metadataLock.hasHolder()) {
                return false
            }
        }

        return true
    }

    /**
     * Returns 0 for an unknown cube and for one not yet loaded, without loading it or checking
     * state.
     */
    fun getTransactionVersion(cubeName: String): Long {
        val workspace = this._workspaces[cubeName.uppercase()]
        return if (workspace == null || workspace.isInitialized() == false) {
            0
        } else {
            workspace.value.transactionManager.lastCommittedTransactionId
        }
    }

    fun contains(cubeName: String): Boolean{
        return this._workspaces.containsKey(cubeName.uppercase())
    }

    // 不 thread-safety，靠外部锁保证。
    // updateCubeName 是准备建/修改/删除的 cube name。
    fun updateMetadata(action: CommandTypes, updateCubeName: String?) {
        this.checkState()

        var workspace: CubeWorkspace? = null
        // Only an already loaded workspace is fetched, so alter and drop never open a cube just to
        // update or close it.
        val cubeNameUpperCase = updateCubeName?.uppercase()
        if (cubeNameUpperCase != null) {
            val workspaceObj = this._workspaces[cubeNameUpperCase]
            if (workspaceObj != null && workspaceObj.isInitialized()) {
                workspace = workspaceObj.value
            }
        }

        when (action) {
            CommandTypes.create -> {
                if (updateCubeName != null) {
                    // Metadata is rebuilt first because the new cube's id is read from it.
                    this.reBuildMetadata()
                    val cubeId = this.olapMetadata.cubes.get(updateCubeName).id
                    this.putWorkspace(cubeId, updateCubeName)
                }
            }
            CommandTypes.alter -> workspace?.let { workEs -> cubeNameUpperCase?.let { workEs.onMetadataUpdated() } }
            CommandTypes.drop -> {
                // The cube is closed before its metadata and key disappear, so later lookups get
                // the not-found error rather than a closed instance.
                workspace?.close()
                this.reBuildMetadata()
                this._workspaces.remove(cubeNameUpperCase)
            }
            CommandTypes.repair -> {
                val newMetadata: OlapMetadata = this.reBuildMetadata()
                this.buildOlapWorkspaces(newMetadata)
            }
            else -> {}
        }

    }

    fun reloadOlapMetadata() {
        checkState()
        this.reBuildMetadata()
    }

    private fun reBuildMetadata(): OlapMetadata {
        // Runs under the lock manager's write lock; the new cubes are marked there before the
        // volatile field is swapped.
        return this.lockManager.enterWrite {
            val newMetadata = OlapMetadataBuilder.readFrom(this.rootPath).build()
            this.lockManager.markIsFormal(newMetadata.cubes)
            this.olapMetadata = newMetadata
            newMetadata
        }
    }


    /**
     * A negative argument selects GcTimePeriod. A zero period, or a state other than 1, schedules
     * nothing and returns false. Each successful call adds another repeating task, first run after
     * one period.
     */
    fun startGC(gcTimePeriod: Long = -1): Boolean {
        var gcTimePeriod = gcTimePeriod
        if (gcTimePeriod < 0) {
            gcTimePeriod = GcTimePeriod
        }
        if (this._state != 1 || gcTimePeriod <= 0) {
            return false
        }
        this.gcPool.scheduleAtFixedRate(this::gc, gcTimePeriod, gcTimePeriod, TimeUnit.SECONDS)
        return true
    }

    private fun gc() {
        if (this._state != 1) {
            return
        }
        // Skips a pass that starts within half a period of the last one ending. With GcTimePeriod
        // 70 that is 35,000,000,000 ns, so a run 30 s later returns at once.
        if (System.nanoTime() - this._lastGcNanoTime < OlapWorkspace.GcTimePeriod * 1000000000 / 2) {
            return
        }
        try {
            for (it in this._workspaces.entries) {
                val v = it.value
                if (v.isInitialized()) {
                    val workspace = v.value
                    workspace.gc()
                }
            }
            if (this._tempPool.isInitialized()) {
                this._tempPool.value.gc()
            }
            this.collecting.invoke(this.pluginContext, EventArgs.Default)
        } catch (ex: Exception) {
            System.out.println(ex)
        } finally {
            // Set in finally, so a failed pass still delays the next one.
            this._lastGcNanoTime = System.nanoTime()
        }
    }

    /**
     * Writes backupPath/<metadata name>.backup, for example Sales.backup, for each registered
     * cube, loading it if needed. Once the token says stop, the remaining cubes are skipped
     * silently. A failure is rethrown prefixed with the upper-cased key, and files already written
     * stay on disk.
     */
    fun backupOlap(backupPath: String) {
        val token = CancellableToken.getContinueToken()
        for (it in this._workspaces.entries) {
            val cubeName = it.key
            val cubeWorkSpace = it.value
            if (token.canContinue()) {
                try {
                    val backupFile = File(Paths.get(backupPath, cubeWorkSpace.value.metadata.name + ".backup").toString())
                    val stream =  FileOutputStream(backupFile)
                    stream.use {
                        val backup =  CubeBackup(cubeWorkSpace.value, stream, this.rootPath)
                        backup.use{
                            backup.backup()
                        }
                    }
                } catch (ex: Exception) {
                    throw RuntimeException("$cubeName ${ex.message}", ex)
                }
            }
        }
    }

    /**
     * Allowed only on an empty registry. Each .backup file is restored under the name taken from
     * its file name. The rootPath metadata's cube list is then replaced by the one in backupPath,
     * saved, and used to rebuild the registry.
     */
    fun recoveryOlap(backupPath: String) {
        if (this._workspaces.size != 0) {
            throw Res.getRuntimeException(Res.OlapWorkspaceException_2)
        }
        val files = File(backupPath).listFiles { _, fileName -> fileName.endsWith(".backup") }
        // listFiles gives null when backupPath is not a readable directory; then nothing is
        // restored or changed.
        if (files == null) return
        for (f in files) {
            val stream = DataInputStream(FileInputStream(f))
            stream.use {
                // "Sales.backup" gives "Sales".
                val cubeName = f.name.substring(0, f.name.length - ".backup".length)
                val recovery = CubeRecovery(this, cubeName, this.rootPath, stream)
                recovery.recovery()
            }
        }
        val newBuilder = OlapMetadataBuilder.readFrom(backupPath)
        val builder = OlapMetadataBuilder.readFrom(this.rootPath)
        builder.cubes.clear()
        builder.cubes.addAll(newBuilder.cubes)
        builder.save()
        val newOlapMetadata = builder.build()
        this._workspaces.clear()
        this.buildOlapWorkspaces(newOlapMetadata)
        this.olapMetadata = newOlapMetadata
    }

    /**
     * Exits without locking when not available, then rechecks under the write lock so two
     * concurrent callers close only once.
     */
    fun close() {
        if (this._state != 1) {
            return
        }
        this._stateLock.write {
            if (this._state == 1) {
                this._state = 4
                // Stops further scheduling; with state already 4, a gc pass starting now returns
                // without doing work.
                this.gcPool.shutdown()
                var ex: Exception? = null
                val threads = ArrayList<Thread>()
                for (it in this._workspaces.entries) {
                    val v = it.value
                    if (v.isInitialized()) {
                        // Each loaded cube closes on its own thread. A failure is recorded rather
                        // than stopping the others.
                        threads.add(thread {
                            try {
                                v.value.close()
                            } catch (vex: Exception) {
                                ex = vex
                            }
                        })

                    }
                }
                for (t in threads) {
                    t.join()
                }
                // The temp pool and plugins close only after every cube thread has joined.
                if (this._tempPool.isInitialized()) {
                    this._tempPool.value.close()
                }
                this.plugins.close()
                this._state = 5
                // If several cubes fail, only one recorded exception is rethrown, and only after
                // the state reaches 5.
                if (ex != null) {
                    throw ex!!
                }
            }
        }

    }

    private var lastGetSpacePair: Pair<Long, Long>? = null // (检查时间, 剩余空间MB)
    private val freeSpaceFile by lazy { File(this.rootPath) }
    /**
     * Returns free space on rootPath's volume in MB from a cached sample. The sample is refreshed
     * every 2 minutes while the last reading was under 51,200 MB (50 GB), otherwise every 20
     * minutes.
     */
    fun checkExecuteByFreeSpace(): Long {
        // 根据剩余空间，保存对应的健康检查
        var last = this.lastGetSpacePair
        val currentTime = System.currentTimeMillis()
        if (last == null || (last.second < 50 * 1024 && currentTime - last.first > 120 * 1000)
            || (last.second >= 50 * 1024 && currentTime - last.first > 20 * 60 * 1000)) {
            val freeSpace = (this.freeSpaceFile.freeSpace / 1024 / 1024)
            val reportId = "Out-Of-Disk-Space"
            // `or` and `xor` apply left to right, so the mask is the bitwise complement of
            // Read|SingleCubeBackup. The message shows whole GB, so 1500 MB prints 1.
            if (freeSpace in 0..2048) {
                val report = HealthReport(
                    reportId, null, Res.format(Res.OlapWorkspaceException_3, freeSpace / 1024),
                    HealthReportLevel.Error, PrivilegeType.Read.code or PrivilegeType.SingleCubeBackup.code xor -1
                )
                this.healthReports.commit(report)
            } else if (freeSpace in 2049..5120) {
                val report = HealthReport(
                    reportId, null, Res.format(Res.OlapWorkspaceException_3, freeSpace / 1024),
                    HealthReportLevel.Error,
                    PrivilegeType.Compute.code or PrivilegeType.TotalRecovery.code or PrivilegeType.TotalBackup.code or PrivilegeType.SingleCubeRecovery.code
                )
                this.healthReports.commit(report)
            } else {
                // Above 5120 MB the report is solved only when the previous sample was at or below
                // 5120, not on every healthy check.
                if (this.lastGetSpacePair != null && this.lastGetSpacePair!!.second <= 5120) {
                    this.healthReports.solveById(reportId)
                }
            }
            last = Pair(currentTime, freeSpace)
            this.lastGetSpacePair = last
        }
        return last.second
    }

    // 检查 this.state 为 ready。
    private fun checkState() {
        if (this._state != 1) {
            throw ClosedFileSystemException()
        }
    }

}
