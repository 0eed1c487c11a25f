/*
 * Caches existence and length for one file shared by its reader and writer. It runs an
 * initialization action at most once per instance, under double-checked locking.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class FileInfo(val file: File) {
    private val inited = AtomicBoolean();

    @Volatile
    private var _lengthCache = -1L;

    @Volatile
    private var _fileExists = false;

    /**
     * A file already non-empty at construction counts as initialized, so init never runs
     * initAction on it.
     */
    init {
        val len = getLength();
        if (len > 0) {
            inited.set(true);
        }
    }

    fun exists(): Boolean {
        // Once true, the flag is never rechecked against the disk.
        if (_fileExists)
            return true;
        val result = file.exists();
        if (result) {
            _fileExists = true;
            return true
        }
        return false;
    }

    fun getLength(): Long {
        if (!exists()) {
            return 0L
        }
        var len = _lengthCache;
        // -1 means unknown, so a length of 0 is cached like any other.
        if (len < 0) {
            len = file.length();
            _lengthCache = len;
        }

        return len;
    }

    fun isInited(): Boolean {
        return inited.get();
    }

    fun init(initAction: (IByteBuffer) -> Unit, buffer: IByteBuffer) {
        if (inited.get()) {
            return;
        }

        synchronized(this) {
            // Rechecking inside the lock lets only one thread run initAction. The length cache is
            // cleared afterwards so the next getLength rereads the size.
            if (!inited.get()) {
                _fileExists = true;
                initAction(buffer);
                clearLengthCache();
                inited.set(true);
            }
        }
    }

    fun clearLengthCache() {
        _lengthCache = -1L;
    }
}
