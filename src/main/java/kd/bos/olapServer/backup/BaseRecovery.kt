/*
 * Reads one entry header from a recovery stream: content length, then path length, then the UTF-8
 * relative path, in that order. Subclasses then call writeToFile to LZMA-decode the entry body
 * into a file, which leaves the stream at the next entry.
 */
package kd.bos.olapServer.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream

import kd.bos.olapServer.common.readByteArray
import kd.bos.olapServer.tools.Res

import kotlin.text.Charsets

abstract class BaseRecovery(protected val inputStream: DataInputStream,

                            /**
                             * 文件版本
                             */
                            fileVersion: Int) {
    /**
     * 内容长度
     */
    protected val contentLength: Long

    /**
     * 文件路径长度
     */
    protected val pathLength: Int

    /**
     * 文件相对路径
     */
    protected val relativePath: String

    init {
        contentLength = when (fileVersion) {
            // Version 1 stores the length as two ints; the high one is read and discarded.
            1 -> {
                //读取内容长度的高四位
                inputStream.readInt()
                //读取内容长度的低四位
                inputStream.readInt().toLong()
            }

            // Versions 2 to 4 store one long.
            2, 3, 4 -> inputStream.readLong()

            else -> throw Res.getRuntimeException(Res.cubeRecoveryException_6, fileVersion)
        }

        //读取文件路径长度
        pathLength = inputStream.readInt()
        //读取路径内容
        val pathBuffer = ByteArray(pathLength)
        // A shorter read means the stream ended inside the path.
        val readPath = inputStream.readByteArray(pathBuffer)
        if (readPath != pathLength) {
            throw RuntimeException("$readPath != $pathLength")
        }

        relativePath = String(pathBuffer, Charsets.UTF_8)
    }

    protected fun writeToFile(decoder: Decoder, file: File) {


        BufferedOutputStream(FileOutputStream(file)).use { outputStream ->
            if (!decoder.Code(inputStream, outputStream, contentLength)) {
                throw RuntimeException(Res.commonException_1)
            }
            outputStream.flush();

        }
    }
}
