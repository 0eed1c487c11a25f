/*
 * Restores dimension keys from one LZMA-compressed section. recovery decodes contentLength bytes
 * into a temp file, which is deleted whether decoding or loading succeeds or fails. unzip reads
 * that file as a ZipIntDimensionKeysList and adds every key to the first sub-workspace's dimension
 * key map, rejecting any key that already exists.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.tools.Res

class KeysRecoveryV2(inputStream: DataInputStream, private val cubePath: String,
                     fileVersion: Int) : BaseRecovery(inputStream, fileVersion), IRecoveryItem {

    override fun recovery(decoder: Decoder) {
        val file = File.createTempFile("keys", ".tmp")
        try {
            FileOutputStream(file).use { os ->
                val flag = decoder.Code(inputStream, os, contentLength)
                // A false result from Code means decoding failed, so a partial temp file is never
                // loaded.
                if (!flag) {
                    throw RuntimeException(Res.commonException_1)
                }
            }
            unzip(file)
        } finally {
            file.delete()
        }
    }

    private fun unzip(file: File){
        // Only the first sub-workspace receives the keys.
        val subWorkspace = CubeWorkspace(cubePath).subWorkspaces.next()
        val listMetadata = ListMetadata(file.absolutePath)
        val zipIntKeyList = ZipIntDimensionKeysList(subWorkspace.metadata, listMetadata)
        val count = zipIntKeyList.count
        val keysMap = subWorkspace.dataStorage.getOrCreateDimensionKeysMap(subWorkspace.createSelectorContext())
        try {
            var addNewCount = 0
            var addedIndex: Int
            for (index in 0 until count) {
                // addNewCount is one-based, so the message reports the key's position. For
                // example, if the third key is already stored at index 5, the error reads
                // "addedIndex 3 is exist at 5."
                ++addNewCount
                addedIndex = keysMap.getOrAdd(zipIntKeyList[index])
                if (addedIndex >= 0) {
                    throw java.lang.IllegalArgumentException("addedIndex $addNewCount is exist at $addedIndex.")
                }
            }
            require(addNewCount == count)
        } finally {
            (keysMap as? IDataContainer)?.force()
            (keysMap as? IDataContainer)?.close()
            // These closes, like the force and close of the key map above, run even when a
            // duplicate aborts the loop.
            zipIntKeyList.close()
            subWorkspace.close()
        }
    }
}
