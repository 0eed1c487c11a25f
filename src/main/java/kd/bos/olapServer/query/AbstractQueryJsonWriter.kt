/*
 * Streams a query result as UTF-8 JSON in a fixed order: writeHead writes the serialized select
 * metadata followed by a "dataValues" key, writeRow hands each row to the subclass's writeCore and
 * counts it, and writeEnd records that count and flushes. A subclass must fill every slot of
 * writers and set state to 1 before writeHead, which then sets state to 2. Timing and count states
 * go to the command context only when one is present.
 */
package kd.bos.olapServer.query

import java.io.OutputStream
import java.io.OutputStreamWriter
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.performanceStatistics.CommandExecuteState
import kd.bos.olapServer.selects.ISelectFieldWriter
import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.Res
import kd.bos.olapServer.tools.Res.indexOutOfBoundsException
import kd.bos.olapServer.tools.Res.runtimeException

abstract class AbstractQueryJsonWriter<TMetadata, TD, TM>(
    private val selectMetadata: TMetadata,
    protected val dimensions: ArrayList<TD>,
    protected val measures: ArrayList<TM>,
    outputStream: OutputStream
) : IQueryJsonWriter {

    /**
     * One slot per dimension and measure, filled by the subclass; an unfilled slot makes writeHead
     * fail.
     */
    protected val writers: Array<ISelectFieldWriter?> = arrayOfNulls(dimensions.size + measures.size)
    /**
     * writeHead requires 1 and leaves 2; the subclass sets 1 once its writers are ready.
     */
    protected var state = 0
    protected val outputWriter: OutputStreamWriter = OutputStreamWriter(outputStream, "UTF-8")
    /**
     * Null until writeHead runs checkWriter, so reading rowWriters earlier throws a
     * NullPointerException.
     */
    private var filledWriters: Array<ISelectFieldWriter>? = null
    private var selectCount = 0
    private val commandContext: CommandContext? = OlapContext.tryGetContext(CommandContext::class.java)

    protected val rowWriters: Array<ISelectFieldWriter>
        get() = filledWriters!!

    override fun writeHead() {
        commandContext?.setTimeState(CommandExecuteState.waitingQueryLock)

        // Throws IllegalArgumentException if the subclass has not set state to 1, or if writeHead
        // was already called.
        require(state == 1)
        checkWriter()
        val mapper = JsonHelper.mapper
        val json = mapper.writeValueAsString(selectMetadata)
        outputWriter.write(json)
        // Only the key label follows the metadata; the value after it is left to the row writes.
        outputWriter.write(dataValues)
        state = 2

        commandContext?.setState(CommandExecuteState.enterQueryLock, 0)

        commandContext?.setTimeState(CommandExecuteState.exitQueryLock)
    }

    /**
     * Copies writers into a non-null array, throwing the QueryJsonWriterException_1 runtime
     * exception at the first null slot.
     */
    private fun checkWriter() {
        filledWriters = writers.map { w ->
            if (w == null){
                throw Res.QueryJsonWriterException_1.runtimeException
            } else {
                w
            }
        }.toTypedArray()
    }

    override fun writeRow() {
        writeCore()
        selectCount++
    }

    protected abstract fun writeCore()

    /**
     * Returns the first index whose element matches, for example 1 for [a, b, c] when only b
     * matches; throws if nothing matches.
     */
    protected fun <E> getIndex(list: ArrayList<E>, findFun: (E) -> Boolean): Int {
        (0 until list.size).filter { findFun(list[it]) }.forEach { return it }
        throw Res.CommonException_3.indexOutOfBoundsException
    }

    override fun writeEnd() {
        commandContext?.setState(CommandExecuteState.selectCount, selectCount.toLong())

        commandContext?.setTimeState(CommandExecuteState.enterWriteLock)
        // Flushes the writer but does not close it or the underlying stream.
        outputWriter.flush()
        commandContext?.setTimeState(CommandExecuteState.exitWriteLock)
    }

    companion object {
        private val dataValues = """${System.getProperty("line.separator")}"dataValues":"""
    }
}
