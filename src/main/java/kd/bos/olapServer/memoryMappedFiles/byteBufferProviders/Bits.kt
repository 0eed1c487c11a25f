package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import javax.script.ScriptEngine

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory
import sun.misc.Unsafe

/**
 * Native memory access shared by the mapped buffers: the Unsafe instance, byte-order helpers and
 * the JDK internals that map and unmap files.
 */
internal object Bits {
    /**
     * theUnsafe is a private static field, so it is reached through reflection with setAccessible.
     */
    val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let {
        it.isAccessible = true
        it.get(null) as Unsafe
    }

    /**
     * Whether the CPU reads and writes multi-byte values at any address, as the JDK reports it.
     */
    val unaligned: Boolean = Class.forName("java.nio.Bits").getDeclaredMethod("unaligned").let {
        it.isAccessible = true
        it.invoke(null) as Boolean
    }

    private val fileChannelImplClass: Class<*> = Class.forName("sun.nio.ch.FileChannelImpl")

    /**
     * Static FileChannelImpl.unmap0(address, length), invoked as (null, address, length).
     */
    val unmapMethod: Method = fileChannelImplClass.getDeclaredMethod("unmap0", Long::class.javaPrimitiveType, Long::class.javaPrimitiveType).apply {
        isAccessible = true
    }

    val jdkAdapter: JdkAdapter = JdkAdapter()

    /**
     * Rounds up to a multiple of 4096, e.g. 5000 gives 8192.
     */
    fun roundTo4096(value: Long): Long {
        // Adds 4095, then clears the low 12 bits; 4096 stays 4096 and 0 stays 0.
        return (value + 4095L) and 4095L.inv()
    }

    fun reverseBytes(value: Short): Short = java.lang.Short.reverseBytes(value)

    fun reverseBytes(value: Long): Long = java.lang.Long.reverseBytes(value)

    /**
     * Writes value into arr[offset, offset + 8) high byte first.
     */
    fun putLongB(value: Long, arr: ByteArray, offset: Int) {
        for (i in 0 until 8) {
            // i = 0 takes bits 56 to 63, so arr[offset] holds the highest byte.
            arr[offset + i] = (value ushr (56 - i * 8)).toByte()
        }
    }

    fun getLongB(arr: ByteArray, offset: Int): Long {
        var result = 0L
        for (i in 0 until 8) {
            // Masking with 0xFF stops a negative byte from sign-extending over the bytes already
            // shifted in.
            result = (result shl 8) or (arr[offset + i].toLong() and 0xFF)
        }
        return result
    }

    class JdkAdapter internal constructor() {
        /**
         * FileChannelImpl.map0(prot, position, length[, isSync]); prot 0/1/2 is read-only,
         * read-write and private.
         */
        private val mapMethod: Method = fileChannelImplClass.declaredMethods.first { it.name == "map0" }.apply {
            isAccessible = true
        }

        /**
         * Whether direct memory is page aligned (-XX:+PageAlignDirectMemory).
         */
        val isDirectMemoryPageAligned: Boolean = Class.forName("jdk.internal.misc.VM").getDeclaredMethod("isDirectMemoryPageAligned").let {
            it.isAccessible = true
            it.invoke(null) as Boolean
        }

        /**
         * Maps size bytes of the channel's file from position and returns the native address of the
         * mapping; it stays mapped until unmapMethod is invoked with that address and size.
         */
        fun mapFile(channel: FileChannel, mode: Int, position: Long, size: Long): Long {
            // Some JDKs take a fourth isSync flag, which is passed as false.
            val args: Array<Any> = if (mapMethod.parameterCount == 4) arrayOf(mode, position, size, false) else arrayOf(mode, position, size)
            try {
                return mapMethod.invoke(channel, *args) as Long
            } catch (e: InvocationTargetException) {
                // Rethrows the exception map0 threw instead of the reflection wrapper.
                throw e.targetException
            }
        }

        fun closeDirectBuffer(buffer: MappedByteBuffer) {
            // Unmaps the buffer now rather than at garbage collection; the buffer must not be used
            // afterwards.
            unsafe.invokeCleaner(buffer)
        }

        fun getJsScriptEngine(): ScriptEngine {
            return NashornScriptEngineFactory().scriptEngine
        }
    }
}
