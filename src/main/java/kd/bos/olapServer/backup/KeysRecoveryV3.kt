/*
 * Restores dimension keys from one compressed file per dimension. Callers register KeyFileRecovery
 * entries with addDimensionFile in cube dimension order. recovery decodes each entry into a temp
 * file and then schedules writeKeys through the context. writeKeys reads all files in step through
 * a RunLengthDimensionKeyReader and adds each combined key to the workspace key map. The
 * registered entries are closed and cleared on a decoding failure and again after writing.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.BufferedInputStream
import java.io.FileInputStream
import kd.bos.olapServer.backup.bigFile.RunLengthDimensionKeyReader
import kd.bos.olapServer.backup.bigFile.RunLengthIntListReader
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.IContinueToken
import kd.bos.olapServer.computingEngine.TargetKey
import kd.bos.olapServer.storages.AbstractCubeWorkspace

class KeysRecoveryV3(private val context: RecoveryContext) :
        IRecoveryItem{

    /**
     * Order must match the cube's dimensions; recoveryCoreV3 checks both the count and each name
     * by position.
     */
    private val _dimensionList = ArrayList<KeyFileRecovery>()

    fun addDimensionFile(fileRecovery: KeyFileRecovery){
        _dimensionList.add(fileRecovery)
    }

    override fun recovery(decoder: Decoder) {
        recoveryCoreV3(decoder)
    }

    private fun recoveryCoreV3(decoder: Decoder) {
        val realWorkspace = context.getRealWorkspace("")
        val cube = realWorkspace.metadata
        require(cube.dimensions.count == _dimensionList.count())
        try {
            _dimensionList.forEachIndexed { i, fileRecovery ->
                require(cube.dimensions[i].name == fileRecovery.dimensionName)
                fileRecovery.writeToTemp(decoder)
            }

            // The catch covers only failures while decoding or scheduling. writeKeys releases
            // resources in its own finally.
            context.subTask {
                writeKeys(cube.name, realWorkspace)
            }
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    private fun writeKeys(cubeName:String,realWorkspace:AbstractCubeWorkspace){
        val keysMap = realWorkspace.dataStorage.getOrCreateDimensionKeysMap(realWorkspace.createSelectorContext())
        try {
            val readers = Array<RunLengthIntListReader>(_dimensionList.count()) {
                RunLengthIntListReader(BufferedInputStream(FileInputStream(_dimensionList[it].filePath))) }
            val keyReader = RunLengthDimensionKeyReader(readers)
            // The loop only refills value and passes key, which is built once from that array, to
            // getOrAdd.
            val value = IntArray(_dimensionList.count())
            val key = TargetKey(realWorkspace.metadata, value)
            val continueToken: IContinueToken = CancellableToken.getContinueToken()
            keyReader.use {
                // The loop stops when the token reports cancellation or the readers run out. A
                // cancelled run keeps the keys added so far and raises no error.
                while(continueToken.canContinue() && keyReader.read(value)) {
                    val addedIndex = keysMap.getOrAdd(key)
                    // A non-negative index means the key was already in the map, which is treated
                    // as a duplicate in the backup.
                    if (addedIndex >= 0) {
                        throw IllegalArgumentException("cube($cubeName),key($key) is exist.")
                    }
                }
            }
        } finally {
            (keysMap as? IDataContainer)?.force()
            (keysMap as? IDataContainer)?.close()
            // Runs after the key map is forced and closed, releasing the file recoveries and
            // emptying the list so a later close does nothing.
            close()
        }
    }

    private fun close(){
        _dimensionList.forEach { it.close() }
        _dimensionList.clear()
    }
}
