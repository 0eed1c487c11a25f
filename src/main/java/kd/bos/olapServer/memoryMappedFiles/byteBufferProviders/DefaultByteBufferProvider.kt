/*
 * Backs resources with real files under path. For each name it keeps one pair of
 * ByteBufferResource objects, a writer and a reader, that share a single FileInfo, so both see the
 * same cached length and init state.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.tools.FileTools

class DefaultByteBufferProvider(val path: String) : IByteBufferProvider {
    private val _resources = ConcurrentHashMap<String, ResourcePair>()

    override fun createFolder(relativePath: String) {
        // An empty relative path creates the root folder itself.
        val p = if (relativePath.isEmpty()) {
            path
        } else
            Paths.get(path, relativePath).toString();
        FileTools.autoMakeDir(p);
    }

    override fun getOrCreate(name: String, isReadonly: Boolean): IByteBufferResource {
        // On a ConcurrentMap, getOrPut may run the lambda more than once under contention, but
        // only one pair is kept.
        val pair = _resources.getOrPut(getResKey(name)) {
            val file = Paths.get(path, name).toString();
            val fileInfo = FileInfo(File(file));
            ResourcePair(ByteBufferResource(fileInfo, false), ByteBufferResource(fileInfo, true));
        }
        return if (isReadonly) pair.Readonly else pair.Write;
    }

    override fun exist(name: String): Boolean {
        val p = _resources[getResKey(name)];
        if (p != null) {
            // Uses the pair's cached existence flag; uncached names are checked on disk.
            return p.Write.exists();
        }
        val fileName = Paths.get(path, name)
        return Files.exists(fileName);
    }

    override fun delete(name: String) {
        // The cache entry goes first; Files.delete then throws if the file is absent.
        _resources.remove(getResKey(name));
        Files.delete(Paths.get(path, name))
    }

    /**
     * "data.bin" and "DATA.BIN" share one pair, and upper-casing uses the default locale.
     */
    private fun getResKey(name: String) = name.toUpperCase();

    private class ResourcePair(val Write: ByteBufferResource, val Readonly: ByteBufferResource)
}
