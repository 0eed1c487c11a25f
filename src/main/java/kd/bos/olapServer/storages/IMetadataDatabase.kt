/*
 * Declares a closeable metadata store that builds a Cube, lists its file names, copies itself to a
 * target path and creates writer contexts.
 */
package kd.bos.olapServer.storages

import java.io.Closeable

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext

interface IMetadataDatabase : Closeable {
    fun createWriterContext(): IMetadataWriterContext
    val fileNames: Array<String>

    fun copyTo(targetPath: String)

    fun build(): Cube

    companion object {
        const val CubeJsonFileName = "cube.json"

        /**
         * Always opens the path as a MetadataXFileDatabase.
         */
        fun readFrom(path: String): IMetadataDatabase {
            return MetadataXFileDatabase(path)
        }
    }
}
