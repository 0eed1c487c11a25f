/*
 * Restores one cube from a backup stream into rootPath/cubeName and then registers it in the
 * workspace. recovery takes the cube lock, removes any existing directory and calls innerRecovery.
 * innerRecovery checks the header, reads the entry list, builds one LZMA decoder shared by every
 * item and runs each item inside a parallel task scope. Afterwards the restored metadata is given
 * the target name, the cube is added to the catalogue under a new id and, on a replication master,
 * a redo record is flushed to slaves.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.common.readByteArray
import kd.bos.olapServer.metadata.builds.CubeEntry
import kd.bos.olapServer.metadata.builds.OlapMetadataBuilder
import kd.bos.olapServer.replication.LocalRedo
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class CubeRecovery(
    olapWorkspace: OlapWorkspace,
    private val cubeName: String,
    private val rootPath: String,
    private val inputStream: DataInputStream
) {
    private val olapWorkspace: OlapWorkspace = olapWorkspace
    private val cubePath: String
    /**
     * Defaults to 1 and is set by validateHeader, so the header must be read before the version
     * read and readRecoveryList choose their branch.
     */
    private var fileVersion = 1
    /**
     * Shared by the V3 and V4 key groups and used to wait for and close their work, all tied to
     * the same cube directory.
     */
    private val context: RecoveryContext

    init {
        StringValidator.validate(cubeName)
        cubePath = Paths.get(rootPath, cubeName).toString()
        context = RecoveryContext(cubePath)
    }

    fun recovery() {
        // The lock covers both the delete and the whole restore, so the half-written directory is
        // built while the cube is locked.
        olapWorkspace.lockManager.lock(cubeName).use {
            if (FileTools.isExist(cubePath)) {
                FileTools.deleteDir(File(cubePath))
                innerRecovery()
            } else {
                innerRecovery()
            }
        }
    }

    private fun innerRecovery() {
        validateHeader()
        // Only v3 and v4 backups carry a transaction version right after the header; older ones
        // use 0, which is later passed to updateVersion and the redo record.
        val version = if (fileVersion == 3 || fileVersion == 4) {
            inputStream.readLong()
        } else {
            0L
        }
        // The first block restores; the second closes the context and deletes the partly written
        // cube directory; the third only closes the context.
        CancellableToken.withCancellable({
            FileTools.createFile(cubePath, false)
            val fileList = readRecoveryList()
            val decoder = createDecoder()
            ParallelTaskManager.begin().use {
                val continueToken = CancellableToken.getContinueToken()
                for (file in fileList) {
                    if (continueToken.canContinue()) {
                        file.recovery(decoder)
                    }
                }
                context.waitTasks()
            }
        }, {
            context.close()
            if (FileTools.isExist(cubePath)) {
                FileTools.deleteDir(File(cubePath))
            }
        }, {
            context.close()
        })

        renameCube()
        updateOlapMetadata(version)
    }

    private fun validateHeader() {
        // The header is a fixed 23 bytes; a short read, or text that matches none of the four
        // known headers, throws.
        val headerByte = ByteArray(23)
        val size = inputStream.readByteArray(headerByte)
        if (size != headerByte.size) {
            throw RuntimeException(Res.cubeRecoveryException_2)
        }
        val header = String(headerByte)
        fileVersion = when (header) {
            BackupConstant.backupFileHeader_v1 -> 1
            BackupConstant.backupFileHeader_v2 -> 2
            BackupConstant.backupFileHeader_v3 -> 3
            BackupConstant.backupFileHeader_v4 -> 4
            else -> throw RuntimeException(Res.cubeRecoveryException_2)
        }
    }

    private fun readRecoveryList(): ArrayList<IRecoveryItem> {
        val fileCount = inputStream.readInt()
        val fileList = ArrayList<IRecoveryItem>()
        var keyRecovery: KeysRecoveryV3? = null
        val keysRecoveryMap = HashMap<String, KeysRecoveryV4>()
        var keyRecovery4: KeysRecoveryV4? = null

        // Each entry begins with a type byte; at end of stream read returns -1, which reaches the
        // else branch and throws.
        for (i in 0 until fileCount) {
            // type ordinal: 1 is a dimension keys file, 0, 2 and 3 are restored as plain files
            when (val fileType = inputStream.read()) {
                0, 2, 3 -> fileList.add(FileRecovery(inputStream, cubePath, fileVersion))
                // Key files are grouped by format version: before v3 each becomes its own
                // KeysRecoveryV2, v3 puts all into one KeysRecoveryV3, and later versions group
                // them by partitionName. For example, v4 key entries with partitions p1, empty, p1
                // yield two items, for p1 and for the empty name, added to fileList in order of
                // first appearance.
                1 ->
                    when {
                        fileVersion < 3 -> fileList.add(KeysRecoveryV2(inputStream, cubePath, fileVersion))
                        fileVersion == 3 -> {
                            if (keyRecovery == null) {
                                keyRecovery = KeysRecoveryV3(context)
                                fileList.add(keyRecovery)
                            }
                            keyRecovery.addDimensionFile(KeyFileRecovery(inputStream, fileVersion))
                        }
                        else -> {
                            val item = KeyFileRecovery(inputStream, fileVersion)
                            val partition = item.partitionName
                            if (partition.isEmpty()) {
                                if (keyRecovery4 == null) {
                                    keyRecovery4 = KeysRecoveryV4(partition, context)
                                    fileList.add(keyRecovery4)
                                }
                                keyRecovery4.addDimensionFile(item)
                            } else {
                                keysRecoveryMap.getOrPut(partition) {
                                    KeysRecoveryV4(partition, context).apply {
                                        fileList.add(this)
                                    }
                                }.addDimensionFile(item)
                            }
                        }
                    }

                else -> throw Res.getRuntimeException(Res.cubeRecoveryException_3, fileType)
            }
        }
        return fileList
    }

    private fun updateOlapMetadata(version: Long) {
        val propertyMap = HashMap<String, String>()
        // Copies the cube properties held in the restored metadata so the new catalogue entry
        // carries them.
        IMetadataDatabase.readFrom(cubePath).createWriterContext().use {
            it.cubeBuilder.properties.forEach { property ->
                propertyMap[property.name] = property.value
            }
        }

        // Declared outside the lambda because the id is needed again for the redo record.
        var cubeId = 0
        // The new id and the catalogue change are made together under the workspace write lock.
        olapWorkspace.lockManager.enterWrite {
            cubeId = olapWorkspace.assignNextId()
            val builder = OlapMetadataBuilder.readFrom(rootPath)
            val cubeEntry = CubeEntry(cubeId, cubeName, propertyMap)
            builder.cubes.add(cubeEntry)
            builder.save()
        }

        olapWorkspace.updateMetadata(CommandTypes.create, cubeName)
        olapWorkspace.getCubeWorkspace(cubeName).transactionManager.updateVersion(version)
        // On a replication master the recovery is logged with the version, the new id and the
        // restored md5, then flushed to slaves.
        if (ReplicationManager.enableMaster) {
            LocalRedo(ReplicationManager.master).apply {
                addCubeRecoverRecord(
                    version,
                    cubeId,
                    olapWorkspace.getCubeWorkspace(cubeName).md5
                )
                flushSyncSlaves()
            }
        }
    }


    private fun createDecoder(): Decoder {
        return Decoder().apply {
            val propertiesSize = 5
            val properties = ByteArray(propertiesSize)
            // Five LZMA property bytes follow the entry list; a short read or properties the
            // decoder rejects throw.
            if (inputStream.readByteArray(properties, 0, properties.size) != properties.size) throw RuntimeException(Res.cubeRecoveryException_4)
            if (!SetDecoderProperties(properties)) throw RuntimeException(Res.cubeRecoveryException_5)
        }
    }

    private fun renameCube() {
        // Overwrites the name stored in the restored metadata with the target cubeName.
        if (cubeName.isNotEmpty()) {
            val metadataDatabase = IMetadataDatabase.readFrom(cubePath)
            metadataDatabase.createWriterContext().use {
                it.cubeBuilder.name = cubeName
                it.save()
            }
        }
    }
}
