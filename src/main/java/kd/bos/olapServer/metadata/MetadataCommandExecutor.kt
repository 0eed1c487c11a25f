/*
 * Dispatches one metadata command to the matching command class and returns its result. Cube
 * creation runs directly. Every other command runs under the cube workspace's metadata write lock
 * in a transaction. Cube replication is paused while the command runs, and a redo record is
 * written when replication master is enabled. The transaction is committed only after the command
 * and that redo write succeed.
 */
package kd.bos.olapServer.metadata

import java.nio.channels.ClosedChannelException

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * `_cubeWorkspace` may be null, in which case `run` looks the workspace up by `cubeName` in
 * `olapWorkspace`.
 */
class MetadataCommandExecutor private constructor(private val metaCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val _cubeWorkspace: CubeWorkspace?, cubeName: String, private val commandContext: CommandContext = CommandContext()) {

    /**
     * Set only in the `init` block, from the constructor argument or from the command's own name.
     */
    private val cubeName: String

    /**
     * Used when only the cube name is known, so the workspace is resolved later in `run`.
     */
    constructor(metaCmdInfo: MetadataCommandInfo, olapWorkspace: OlapWorkspace, cubeName: String, commandContext: CommandContext = CommandContext()) : this(metaCmdInfo, olapWorkspace, null, cubeName, commandContext) {
    }

    /**
     * A null workspace gives an empty cube name; for a cube-create command `init` then takes the
     * name from `metaCmdInfo`.
     */
    constructor(metaCmdInfo: MetadataCommandInfo, olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?) : this(metaCmdInfo, olapWorkspace, cubeWorkspace, cubeWorkspace?.metadata?.name ?: "")

    fun run(): CellSet? {
        // Cube creation skips the lock, transaction and replication steps, since no cube workspace
        // exists yet to lock.
        if (metaCmdInfo.metadataType == MetadataTypes.Cube && metaCmdInfo.action == CommandTypes.create) {
            // With an empty name from the workspace constructor, `init` has already copied
            // `metaCmdInfo.name`, so this check passes.
            if (cubeName != metaCmdInfo.name) throw IllegalArgumentException("cubeName in initialcatalog is different from cubeName in commandInfo")
            return CubeCreateMetadataCommand(metaCmdInfo, olapWorkspace, commandContext).execute()
        } else {
            val workspace = if (_cubeWorkspace != null) _cubeWorkspace else olapWorkspace.getCubeWorkspace(cubeName)
            return workspace.metadataLock.enterWrite {
                // Checked inside the lock, so a workspace closed while waiting for the lock is
                // refused.
                if (workspace.isClosed) throw ClosedChannelException()
                // Begun before the `try`, so the `catch` block always has a transaction to roll
                // back.
                val tran = workspace.transactionManager.beginTransaction()

                // replication of the cube is paused while its metadata changes
                try {
                    ReplicationManager.disableCube(workspace.cubeId)
                    var result: CellSet? = null
                    when (metaCmdInfo.metadataType) {
                        MetadataTypes.Cube -> {
                            result = CubeMetadataCommand(metaCmdInfo, olapWorkspace, workspace, commandContext).execute();
                        }
                        MetadataTypes.Dimension -> {
                            result = DimensionMetadataCommand(metaCmdInfo, olapWorkspace, workspace).execute();
                        }
                        MetadataTypes.Member -> {
                            result = MemberMetadataCommand(metaCmdInfo, olapWorkspace, workspace).execute();
                        }
                        MetadataTypes.Measure -> {
                            result = MeasureMetadataCommand(metaCmdInfo, olapWorkspace, workspace).execute();
                        }
                        MetadataTypes.Partition -> {
                            result = PartitionMetadataCommand(metaCmdInfo, olapWorkspace, workspace).execute();
                        }
                        MetadataTypes.AggFactor -> {
                            result = AggFactorMetadataCommand(metaCmdInfo, olapWorkspace, workspace).execute();
                        }
                        MetadataTypes.AggShieldRule -> {
                            result = AggShieldRuleMetadataCommand(metaCmdInfo, olapWorkspace, workspace).execute();

                        }
                        MetadataTypes.ValidDataRule -> {
                            result = ValidDataRuleMetadataCommand(metaCmdInfo, olapWorkspace, workspace).execute();

                        }
                        else -> {
                            // Hierarchy, Level, Enums, EnumMember and Unknown reach here; the
                            // `catch` block rolls the transaction back and the exception is
                            // rethrown.
                            throw NotSupportedException()
                        }
                    }

                    if (ReplicationManager.enableMaster) {
                        val localRedo = LocalRedo(ReplicationManager.master)
                        // The DDL record is keyed by the new transaction's version id and stores
                        // the command as text from `toString`.
                        localRedo.addDDLRecord(tran.version.id, workspace.cubeId, metaCmdInfo.toString())
                        // Runs before `commit`, so a failure here rolls back the metadata change.
                        localRedo.flushSyncSlaves()
                    }

                    tran.commit()
                    // Recorded only after a successful commit, so the context never holds a
                    // rolled-back version.
                    commandContext.updateTransactionVersion(tran.version.id)
                    return@enterWrite result
                } catch (e: Exception) {
                    tran.rollback()
                    throw e
                } finally {
                    // Runs on success and failure alike, so a failing command never leaves
                    // replication disabled for the cube.
                    ReplicationManager.enableCube(workspace.cubeId)
                }
            }
        }
    }

    init {
        // Runs as part of the primary constructor, so it applies whichever constructor was called.
        if (cubeName.isEmpty() && metaCmdInfo.metadataType == MetadataTypes.Cube && metaCmdInfo.action == CommandTypes.create) {
            this.cubeName = metaCmdInfo.name
        } else {
            this.cubeName = cubeName
        }
    }
}
