/*
 * Adds a row limit when top is nonzero; if that throws, as for a negative top or parallel use, the
 * reader is closed before the exception is rethrown.
 */
@file:JvmName("TopRowQueryReaderKt")

package kd.bos.olapServer.query

import kd.bos.olapServer.selects.IQueryReader

fun IQueryReader.top(top: Long, isParallel:Boolean): IQueryReader {
    try {
        return if (top != 0L) {
            require(!isParallel)
            TopRowQueryReader(this, top)
        } else
            this
    } catch (ex: Exception) {
        this.close()
        throw ex
    }
}
