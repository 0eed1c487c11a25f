/*
 * Restores one partition's dimension key index from an archive. Dimension files are registered
 * with addDimensionFile, and recovery checks them against the cube's dimensions by position. Each
 * file is decompressed to a temp file through the LZMA decoder. As a subtask, the temp files are
 * then read together as run-length int lists, one key tuple per row, and every tuple is inserted
 * into the workspace's dimension keys map. The registered files are released after writing, or
 * whenever a step fails.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.Closeable
import java.io.FileInputStream

import kd.bos.olapServer.backup.bigFile.RunLengthDimensionKeyReader
import kd.bos.olapServer.backup.bigFile.RunLengthIntListReader
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.computingEngine.TargetKey
import kd.bos.olapServer.storages.AbstractCubeWorkspace

/// <summary>
/// 键索引归档V4
/// </summary>
internal class KeysRecoveryV4 constructor(
        /// <summary> 分区名称 </summary>
        private val partitionName: String,
        private val context: RecoveryContext
) : IRecoveryItem {
    /// <summary> 维度列表 </summary>
    private val _dimensionList: ArrayList<KeyFileRecovery> = arrayListOf()

    override fun recovery(decoder: Decoder) {
        recoveryCoreV4(decoder)
    }

    /**
     * Files must be added in the same order as the cube's dimensions, because recoveryCoreV4
     * matches the list against cube.dimensions by index.
     */
    fun addDimensionFile(fileRecovery: KeyFileRecovery) {
        _dimensionList.add(fileRecovery)
    }

    private fun recoveryCoreV4(decoder: Decoder) {
        val realWorkspace = context.getRealWorkspace(this.partitionName)
        val cube = realWorkspace.metadata
        // This check sits outside the try, so a count mismatch throws without closing the files
        // already added.
        require(cube.dimensions.count == _dimensionList.size)
        try {
            for ((index, elem) in _dimensionList.withIndex()) {
                require(elem.partitionName == this.partitionName)
                // Both names lose their path separators before comparison, so the file's dimension
                // name must carry the partition prefix: with partition p1 and dimension Year,
                // "p1/Year" and "p1\Year" both reduce to "p1Year".
                val expect = Paths.get(elem.dimensionName).toString().replace("\\", "").replace("/", "")
                val actual = Paths.get(partitionName, cube.dimensions[index].name).toString().replace("\\", "").replace("/", "")
                if (expect != actual) {
                    throw IllegalArgumentException("dimension name error, $expect \t $actual")
                }
                elem.writeToTemp(decoder)
            }
            context.subTask { this.writeKeys(cube.name, realWorkspace) }
        } catch (ex: Exception) {
            close()
            throw ex
        }
    }

    private fun writeKeys(cubeName: String, realWorkspace: AbstractCubeWorkspace) {
        try {
            val keysMap = realWorkspace.dataStorage.getOrCreateDimensionKeysMap(realWorkspace.createSelectorContext())
            try {
                // There is one reader per dimension, in list order, so each read fills value[i]
                // for dimension i.
                val keyReader = RunLengthDimensionKeyReader((0 until _dimensionList.size).map { RunLengthIntListReader(FileInputStream(_dimensionList[it].filePath).buffered()) }.toTypedArray())
                val value = IntArray(_dimensionList.size)
                // The key wraps the same value array, so every read updates the key in place
                // without allocating a new one.
                val key = TargetKey(realWorkspace.metadata, value)
                val continueToken = CancellableToken.getContinueToken()
                keyReader.use {
                    // The loop stops when the readers are exhausted or when the continue token
                    // reports that work should stop.
                    while (continueToken.canContinue() && keyReader.read(value)) {
                        val addedIndex = keysMap.getOrAdd(key)
                        // A non-negative index is treated as a key that already exists, so a
                        // duplicate tuple in the archive aborts the recovery.
                        if (addedIndex >= 0) {
                            throw IllegalArgumentException("cube($cubeName),key($key) is exist.")
                        }
                    }
                }

                (keysMap as? IDataContainer)?.force()
            } finally {
                (keysMap as? Closeable)?.close()
            }
        } finally {
            // The dimension files are released even when creating the keys map fails.
            close()
        }
    }

    /**
     * Clearing the list makes a second call do nothing, for example when writeKeys has already
     * closed the files and recoveryCoreV4's catch runs again.
     */
    private fun close() {
        this._dimensionList.forEach { it.close() }
        this._dimensionList.clear()
    }
}
