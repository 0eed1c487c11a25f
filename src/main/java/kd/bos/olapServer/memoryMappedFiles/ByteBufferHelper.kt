/*
 * Holds shared reflection handles: the Unsafe instance from Bits, and the DirectByteBuffer class
 * with its address method, made accessible once when the object is first used.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.lang.reflect.Method
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.Bits
import sun.misc.Unsafe

internal object ByteBufferHelper {
    val unsafeValue: Unsafe = Bits.unsafe

    val addressMethod: Method

    val directByteBufferClass: Class<*>

    init {
        directByteBufferClass = Class.forName("java.nio.DirectByteBuffer")
        addressMethod = directByteBufferClass.getMethod("address").apply {
            isAccessible = true
        }
    }
}
