/*
 * Base for fixed-width integer codecs: a DynamicSizeRange whose element byte size fixes how read
 * and write encode one value at a byte position.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.dataEntities.DynamicSizeRange
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBuffer

abstract class DynamicIntAdapter(start: Int, length: Int, elementByteSize: Int) :
    DynamicSizeRange(start, length, elementByteSize, 0L) {

    abstract fun read(buffer: IByteBuffer, pos: Long): Int

    abstract fun write(buffer: IByteBuffer, pos: Long, value: Int)
}
