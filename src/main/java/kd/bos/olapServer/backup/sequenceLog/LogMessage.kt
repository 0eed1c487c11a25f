/*
 * Builds one sequence-log record in a reusable byte buffer: the id as decimal digits, a '#' byte,
 * then either a JSON command, a plain command string or a reference to separate data. Each write
 * goes through RecycledByteArrayOutputStream.writeTo, which takes the current buffer and returns
 * the buffer that holds the result, so _cmdData is reassigned every time. After setOtherData
 * attaches an in-memory buffer or temp file, logData becomes a list of the header buffer, that
 * data and two line separators; otherwise logData is the buffer alone.
 */
package kd.bos.olapServer.backup.sequenceLog

import com.fasterxml.jackson.core.io.NumberOutput
import java.nio.ByteBuffer
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.RecycledByteArrayOutputStream

class LogMessage {

    companion object {
        /** #间隔符 */
        private val separator = "#".toByteArray(Charsets.UTF_8)[0]
        /** 换行符 */
        private val lf = System.lineSeparator()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        /** 两个换行符 */
        private val twoLF = lf + lf

        internal fun commandToByteBuffer(cache: ByteBuffer?, id: Long, cmd: String): ByteBuffer {
            return RecycledByteArrayOutputStream.writeTo(cache) { stream ->
                stream.write("$id#$cmd${System.lineSeparator()}".toByteArray(Charsets.UTF_8))
            }
        }
    }

    private var _cmdData: ByteBuffer = BigStreamCache.getOrCreateByteBuffer()
    /**
     * 32 bytes hold the digits of any Long, at most 20 characters with the sign, plus the
     * separator byte.
     */
    private val numberCache = ByteArray(32)
    private var _logData: MutableList<Any>? = null

    val cmdData: ByteBuffer
        get() = _cmdData

    val logData: Any
        get() {
            return _logData ?: _cmdData
        }

    fun setCommand(id: Long, cmd: CommandInfo?) {
        if (cmd == null) {
            // A null command leaves an empty record with limit 0 instead of writing the id.
            _cmdData.limit(0)
        } else {
            _cmdData = RecycledByteArrayOutputStream.writeTo(_cmdData) { stream ->
                val n = NumberOutput.outputLong(id, numberCache, 0)
                numberCache[n] = separator
                stream.write(numberCache, 0, n + 1)
                // The JSON and the following lf keep each record on one line.
                JsonHelper.mapper.writeValue(stream, cmd)
                stream.write(lf)
            }
        }
    }

    fun setCommand(id: Long, cmd: String) {
        _cmdData = commandToByteBuffer(_cmdData, id, cmd)
    }

    internal fun setOtherData(id: Long, otherData: BigStreamCache) {
        _cmdData = RecycledByteArrayOutputStream.writeTo(_cmdData) { stream ->
            val n = NumberOutput.outputLong(id, numberCache, 0)
            numberCache[n] = separator
            stream.write(numberCache, 0, n + 1)
        }
        (otherData.tryGetInMemoryByteBuffer() ?: otherData.tryGetTempFile())?.also {
            addLogData(it)
            addLogData(twoLF)
        }
    }

    private fun addLogData(data: Any) {
        (_logData ?: mutableListOf<Any>(_cmdData).also {
            _logData = it
        }).add(data)
    }
}
