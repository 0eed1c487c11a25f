package kd.bos.olapServer.backup

import java.io.File

/**
 * Owns a temporary file: closing it deletes the file, so a failed setup leaves none behind.
 */
class SafeFile(val file: File) : AutoCloseable {
    override fun close() {
        // The result of delete is ignored, so a file that is already gone is not an error.
        file.delete()
    }
}
