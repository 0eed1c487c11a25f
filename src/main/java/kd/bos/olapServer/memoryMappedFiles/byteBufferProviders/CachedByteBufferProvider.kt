/*
 * Hands out a fresh CachedByteBufferResource over the shared pool for every name. It keeps no
 * per-name state, so exist is always false and folders are not created.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.nio.file.Files

import kd.bos.olapServer.common.Paths

class CachedByteBufferProvider(private val _pool: ByteBufferResourcePool) : IByteBufferProvider {
    override fun getOrCreate(name: String, isReadonly: Boolean): IByteBufferResource {
        return CachedByteBufferResource(_pool);
    }


    override fun createFolder(relativePath: String) {}
    override fun exist(name: String): Boolean {
        return false;
    }

    override fun delete(name: String) {
        if (_pool.tempFolder.isNotEmpty()) {
            // Files.delete throws if the named file is missing.
            Files.delete(Paths.get(_pool.tempFolder, name))
        }
    }

}
