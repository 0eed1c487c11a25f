/*
 * Decodes an insert or update redo record body into a caller-supplied InputRow and replays it
 * through an IInputRowWriter. Every body starts with a partition id. Updates then add a row index
 * and sparse measure entries, while inserts add one int per dimension key and then an entry per
 * measure. Each entry is a 2-byte head followed by either a 4-byte encoded offset or raw bytes.
 * Decoding moves the buffer's shared position.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer

import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.undefined
import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter

class DMLRecord(val head: RedoRecordHead, val body: ByteBuffer) : IDMLRecord {

    override val redoType: RedoType
        get() = head.type

    override val cubeId: Int
        get() = head.cubeId

    override val tid: Long
        get() = head.tid

    /**
     * An absolute read, so the buffer position is left untouched; any type other than INSERT or
     * UPDATE fails the require.
     */
    private val partitionId: Int
        get() {
            require(this.head.type == RedoType.INSERT || this.head.type == RedoType.UPDATE)
            return this.body.getInt(0)
        }

    private val rowIndex: Int
        get() {
            require(this.head.type == RedoType.UPDATE)
            return this.body.getInt(4)
        }


    /**
     * Entries must be in ascending index order. With three measures and entries for 0 and 2: i=0
     * consumes entry 0; i=1 reads entry 2's head, marks measure 1 undefined and rewinds; i=2
     * consumes entry 2.
     */
    override fun getMeasures(row: InputRow) {
        require(this.head.type == RedoType.UPDATE)

        var posInBody = 8
        this.body.position(posInBody)
        val decoder = Encoding()
        for (i in 0 until row.values.count) {
            // Once past the end of the body, every remaining measure is set to undefined.
            if (posInBody >= this.head.length) {
                row.setMeasureValue(i, undefined)
                continue
            }
            val measureHead = RedoRecordMeasureHead(this.body.short)
            if (measureHead.index == i) {
                posInBody += 2 + measureHead.length
                if (measureHead.decodeType) {
                    val offset = this.body.int
                    // A zero offset encodes null; otherwise the top bit is cleared before
                    // decoding.
                    if (offset == 0){
                        row.setMeasureValue(measureHead.index, null)
                    }
                    else {
                        val obj = decoder.decode(offset and java.lang.Integer.MAX_VALUE)
                        row.setMeasureValue(measureHead.index,obj)
                    }
                } else {
                    val rawData = ByteArray(measureHead.length)
                    this.body.get(rawData, 0, measureHead.length)
                    val obj = decoder.decode(rawData, measureHead.length)
                    row.setMeasureValue(measureHead.index, obj)
                }
            } else {
                row.setMeasureValue(i, undefined)
                this.body.position(posInBody)
            }
        }

        // All body bytes must be consumed; an out-of-order entry never matches, leaves posInBody
        // short and fails here.
        require(posInBody == this.head.length)
    }

    override fun getRow(row: InputRow) {
        require(this.head.type == RedoType.INSERT)

        // Skips the partition id, since insert bodies have no row index.
        this.body.position(4)
        for (i in 0 until row.keys.count)
            row.setDimensionValue(i, this.body.int)

        val decoder = Encoding()
        val n = row.values.count
        for (i in 0 until  n) {
            // Every measure has an entry, placed by its head's index rather than by i, and no
            // trailing length check follows.
            val measureHead = RedoRecordMeasureHead(this.body.short)
            if (measureHead.decodeType) {
                val offset = this.body.int
                if (offset == 0){
                    row.setMeasureValue(measureHead.index, null)
                }
                else {
                    val obj = decoder.decode(offset and java.lang.Integer.MAX_VALUE)
                    row.setMeasureValue(measureHead.index, obj)
                }
            } else {
                val rawData = ByteArray(measureHead.length)
                this.body.get(rawData, 0, measureHead.length)
                val obj = decoder.decode(rawData, measureHead.length)
                row.setMeasureValue(measureHead.index, obj)
            }
        }
    }

    /**
     * The caller's row is overwritten in place. Any failure, including an unsupported type, is
     * logged with the cube name, id and row, then rethrown.
     */
    override fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow) {
        try {
            when (this.redoType) {
                RedoType.UPDATE -> {
                    this.getMeasures(row)
                    writer.update(this.partitionId, this.rowIndex, row.values)
                }
                RedoType.INSERT -> {
                    this.getRow(row)
                    writer.add(this.partitionId, row.keys, row.values)
                }
                else -> throw NotSupportedException("not supported type: ${this.redoType}")
            }
        } catch (ex : Exception) {
            with(ReplicationManager.logger) {
                error("cube: ${cube.metadata.name}(${cube.cubeId}): 重做DML "
                        + "redo日志出错, row: " + row, ex)
            }
            throw ex
        }
    }

    /**
     * As a result, toString throws NotSupportedException for any type besides INSERT and UPDATE.
     */
    private fun dmlRecordToString(): String {
        return when (this.redoType) {
            kd.bos.olapServer.replication.RedoType.INSERT -> {
                "cubeID: ${this.head.cubeId}, tid: ${this.head.tid}, insert\n"
            }
            kd.bos.olapServer.replication.RedoType.UPDATE -> {
                "cubeID: ${this.head.cubeId}, tid: ${this.head.tid}, update, partitionID: ${this.partitionId}, rowIndex: ${this.rowIndex}\n"
            }
            else -> throw NotSupportedException("Don't support such type: ${this.head.type.name}")
        }
    }

    override fun toString() = this.dmlRecordToString()

}
