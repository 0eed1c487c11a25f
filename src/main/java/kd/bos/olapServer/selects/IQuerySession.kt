/*
 * Closeable session that creates query readers and exposes a lockTime value.
 */
package kd.bos.olapServer.selects

import java.io.Closeable

internal interface IQuerySession:Closeable {
    fun createReader():IQueryReader
    val lockTime:Long
}
