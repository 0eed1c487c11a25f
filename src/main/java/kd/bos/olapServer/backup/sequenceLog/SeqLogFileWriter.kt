/*
 * Appends command data to one file, using a FileOutputStream opened in append mode together with
 * its channel. write(Any) checks the runtime type and sends the value to a private overload. An
 * Iterable is walked element by element back through the same dispatcher, so nested collections
 * flatten and null elements are skipped. Any other type throws NotSupportedException.
 */
package kd.bos.olapServer.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import kd.bos.olapServer.common.NotSupportedException

// Accepts ByteBuffer, Iterable, File or ByteArray commands.
class SeqLogFileWriter : Closeable {
    private val output: FileOutputStream
    private val channel: FileChannel

    // Opens the file in append mode.
    constructor(file: File) {
        output = FileOutputStream(file, true)
        channel = output.channel
    }

    fun write(cmdData: Any) {
        if (cmdData is ByteBuffer) {
            // The smart cast makes this call the private ByteBuffer overload rather than recursing
            // into write(Any).
            write(cmdData)
        } else if (cmdData is Iterable<*>) {
            for (each in cmdData) {
                if (each == null) continue
                write(each)
            }
        } else if (cmdData is File) {
            write(cmdData)
        } else if (cmdData is ByteArray) {
            write(cmdData)
        } else {
            throw NotSupportedException()
        }
    }

    private fun write(value: ByteArray) {
        output.write(value)
    }

    private fun write(cmdData: ByteBuffer) {
        channel.write(cmdData)
        // The buffer is handed back to BigStreamCache after writing, so callers must not use it
        // again.
        BigStreamCache.release(cmdData)
    }

    // Appends the file content and deletes the file.
    private fun write(file: File) {
        val length = file.length()
        FileInputStream(file).use { otherStream ->
            val otherChannel = otherStream.channel
            // Copies length bytes from the other file into this channel, starting at its current
            // position.
            channel.transferFrom(otherChannel, channel.position(), length)
        }

        // The source file is deleted only after use has closed its stream.
        file.delete()
    }

    fun flush() {
        output.flush()
    }

    override fun close() {
        // The channel is closed before the stream that owns it.
        channel.close()
        output.close()
    }
}
