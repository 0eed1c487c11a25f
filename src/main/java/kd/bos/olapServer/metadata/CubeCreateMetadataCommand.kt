/*
 * Runs a command that creates a cube. It checks that the command is a cube create and that the
 * name is valid. Under a lock on the cube name and the workspace write lock, it assigns the next
 * id and saves the cube's properties to the cube's own metadata database. It then adds the cube to
 * the root metadata and refreshes the workspace. Finally it opens a transaction on the new cube,
 * sends a DDL record to the slaves when this server is master, commits, and reports the
 * transaction version to the command context.
 */
package kd.bos.olapServer.metadata

import kd.bos.olapServer.common.CellSet
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.StringValidator

class CubeCreateMetadataCommand(private val metadataCmdInfo: MetadataCommandInfo,
                                private val olapWorkspace: OlapWorkspace,
                                private val commandContext: CommandContext) {


    fun execute(): CellSet? {
        // Commands that are not a cube create fail with IllegalArgumentException.
        require(metadataCmdInfo.metadataType == MetadataTypes.Cube)
        require(metadataCmdInfo.action == CommandTypes.create)
        StringValidator.validate(metadataCmdInfo.name)
        val cubeName = metadataCmdInfo.name
        val expectedCubeId = metadataCmdInfo.properties["id"]
        createCube(cubeName, expectedCubeId)
        // Creating a cube produces no cell set.
        return null
    }


    private fun createCube(cubeName: String, expectedCubeId: String?) {
        // The cube name's lock is taken first and the workspace write lock inside it, and both are
        // held for the whole creation.
        olapWorkspace.lockManager.lock(cubeName).use {
            val rootPath = olapWorkspace.rootPath
            olapWorkspace.lockManager.enterWrite {
                val cubeId = olapWorkspace.assignNextId()
                // An empty expected id accepts any assigned id. Otherwise the two must match:
                // assigned 7 with "7" passes, but with "8" it throws IllegalArgumentException.
                require(expectedCubeId!!.isEmpty() || expectedCubeId == cubeId.toString())

                val path = Paths.get(rootPath, cubeName).toString()
                val propertyMap = HashMap<String, String>()
                IMetadataDatabase.readFrom(path).use { metadataDatabase ->
                    metadataDatabase.createWriterContext().use { writerContext ->
                        val cubeBuilder = writerContext.cubeBuilder
                        cubeBuilder.name = cubeName
                        val properties = cubeBuilder.properties
                        metadataCmdInfo.properties.forEach { entry -> properties.set(entry.key, entry.value) }
                        writerContext.save()
                        // The properties are read back from the builder after saving, so the cube
                        // entry records the values as they were stored.
                        properties.forEach { propertyMap[it.name] = it.value }
                    }
                }

                // The root metadata gets its entry only after the cube's own metadata has been
                // saved.
                val builder = OlapMetadataBuilder.readFrom(rootPath)
                builder.cubes.add(CubeEntry(cubeId, cubeName, propertyMap))
                builder.save()

                this.olapWorkspace.updateMetadata(metadataCmdInfo.action, cubeName)
                val tran = this.olapWorkspace.getCubeWorkspace(cubeName).transactionManager.beginTransaction()
                if (ReplicationManager.enableMaster) {
                    // The assigned id travels with the DDL record so slaves create the cube with the same id.
                    val localRedo = LocalRedo(ReplicationManager.master)
                    // The id is added only so that the command text written to the redo record
                    // includes it, and it is removed again afterwards.
                    metadataCmdInfo.properties["id"] = cubeId.toString()
                    localRedo.addDDLRecord(tran.version.id, 0, metadataCmdInfo.toString())
                    // The DDL record is flushed to the slaves before the local transaction
                    // commits.
                    localRedo.flushSyncSlaves()
                    metadataCmdInfo.properties.remove("id")
                }

                tran.commit()
                commandContext.updateTransactionVersion(tran.version.id)
            }
        }
    }
}
