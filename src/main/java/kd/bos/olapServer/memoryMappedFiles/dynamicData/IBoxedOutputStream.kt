/*
 * A value that writes itself to a stream, tagged with a type flag and a minimum byte capacity.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import java.io.OutputStream

interface IBoxedOutputStream {
    val dataTypeFlag:Short
    val minCapacity:Int
    fun write(stream: OutputStream)
}
