/*
 * Exposes a cube builder whose changes save persists, closeable afterwards.
 */
package kd.bos.olapServer.metadata.builds

import java.io.Closeable

interface IMetadataWriterContext : Closeable {
    val cubeBuilder: CubeBuilder
    val isClosed: Boolean
    fun save()
}
