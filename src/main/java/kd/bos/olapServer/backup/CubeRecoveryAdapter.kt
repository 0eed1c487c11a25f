/*
 * Restores a cube directory from a stream whose header the caller has already read, with the
 * format version passed in. It follows the same path as CubeRecovery: read the entry list, build
 * one LZMA decoder, run every item inside a parallel task scope, and clean up through the context.
 * It takes no cube lock, does not delete an existing directory and does not rename or register the
 * cube.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.ParallelTaskManager
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.common.readByteArray
import kd.bos.olapServer.tools.FileTools
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.StringValidator

class CubeRecoveryAdapter(
    private val fileVersion: Int,
    private val cubeName: String,
    rootPath: String,
    private val inputStream: DataInputStream
) {
    private val cubePath: String
    private val context: RecoveryContext

    init {
        StringValidator.validate(cubeName)
        cubePath = Paths.get(rootPath, cubeName).toString()
        context = RecoveryContext(cubePath)
    }

    /**
     * Only runs the restore; locking and metadata updates are not done here.
     */
    fun recovery() {
        innerRecovery()
    }

    private fun innerRecovery() {
        // The second block closes the context and deletes the partly restored cube directory; the
        // third only closes the context.
        CancellableToken.withCancellable({
            FileTools.createFile(this.cubePath, false)
            val fileList = readRecoveryList()
            val decoder = createDecoder()
            ParallelTaskManager.begin().use {
                val continueToken = CancellableToken.getContinueToken()
                for (file in fileList) {
                    // Items are processed in list order, and the loop stops doing work once the
                    // token says not to continue.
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

    }

    private fun readRecoveryList(): ArrayList<IRecoveryItem> {
        val fileCount = inputStream.readInt()
        val fileList = ArrayList<IRecoveryItem>()
        var keyRecovery: KeysRecoveryV3? = null
        val keysRecoveryMap = HashMap<String, KeysRecoveryV4>()
        var keyRecovery4: KeysRecoveryV4? = null

        // Each entry starts with a type byte; at end of stream read gives -1, which falls to the
        // else branch and throws.
        for (i in 0 until fileCount) {
            // type ordinal: 1 is a dimension keys file, 0, 2 and 3 are restored as plain files
            when (val fileType = inputStream.read()) {
                0, 2, 3 -> fileList.add(FileRecovery(inputStream, cubePath, fileVersion))
                1 ->
                    when {
                        // Key files per version: before 3 one KeysRecoveryV2 each, at 3 one shared
                        // KeysRecoveryV3, later one KeysRecoveryV4 per partitionName, empty name
                        // included; for example partitions a, b, a give two items.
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

    private fun createDecoder(): Decoder {
        return Decoder().apply {
            val propertiesSize = 5
            val properties = ByteArray(propertiesSize)
            // Five property bytes follow the entry list; a short read or properties that
            // SetDecoderProperties rejects throw.
            if (inputStream.readByteArray(properties, 0, properties.size) != properties.size) throw RuntimeException(Res.cubeRecoveryException_4)
            if (!SetDecoderProperties(properties)) throw RuntimeException(Res.cubeRecoveryException_5)
        }
    }
}
