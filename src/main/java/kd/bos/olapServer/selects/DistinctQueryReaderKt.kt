/*
 * Adds distinct() to query readers. It checks that there is at least one select field and that
 * every field is a dimension field. It then wraps the reader in SingleDistinctQueryReader for one
 * field, or in DistinctQueryReader for more. If anything throws, the source reader is closed
 * before the exception is rethrown.
 */
@file:JvmName("DistinctQueryReaderKt")

package kd.bos.olapServer.selects

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.tools.Res

fun IQueryReader.distinct(pool: ByteBufferResourcePool, cube: Cube, query: Query): IQueryReader {
    try {
        val fieldCount = this.selectFields.count
        require(fieldCount >= 1)

        //必须维度字段
        for (i in 0 until fieldCount) {
            if (this.selectFields[i] !is IDimensionSelectField)
                throw Res.getRuntimeException(Res.distinctQueryReaderException_1)
        }

        return if (this.selectFields.count == 1) {
            //当distinct只有一个维度，使用SingleDistinctQueryReader
            SingleDistinctQueryReader(this)
        } else {
            DistinctQueryReader(pool, cube, query, this)
        }
    } catch (ex: Exception) {
        this.close()
        throw ex
    }
}
