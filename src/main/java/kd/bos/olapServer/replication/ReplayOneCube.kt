/*
 * Replays, on the caller's thread, the redo records of one cube id into a cube workspace through a
 * single row writer. Pages are read in order, and reading stops at the first page whose timestamp
 * exceeds maxTime. Records of other cubes, or with filtered tids, are skipped. DDL parts are
 * merged and applied once complete, DML goes through the writer, and any other type throws. The
 * writer and file are closed however replay ends.
 */
package kd.bos.olapServer.replication

import java.io.IOException
import java.util.HashSet

import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.metadata.IPartitionItem
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

internal class ReplayOneCube(private val olap: OlapWorkspace,
                    LSNContext: SlaveLSNContext,
                    path: String,
                    private val redoCubeId : Int,
                    cubeId : Int,
                    private val maxTime: Long = Long.MAX_VALUE,
                    private val ignoreTid: Set<Long> = HashSet(),
                    private val maxTid: Long = Long.MAX_VALUE) {

    /**
     * Records are read for redoCubeId but written into the workspace of cubeId; the two may
     * differ.
     */
    private val cube: CubeWorkspace = olap.getCubeWorkspaceByCubeId(cubeId)

    /**
     * For a partitioned cube, the row is built from the metadata of the first partition item.
     */
    private var row = if(cube.metadata.enabledPartition)
        InputRow(cube.metadata.getPartitionCubeMetadata(cube.metadata.partition.allPartitionItems[0]))
    else
        InputRow(cube.metadata)

    private var writer: IInputRowWriter = cube.createWriter()

    private val redoFile = ReadedRedoFile(path, LSNContext)

    /**
     * The parts read so far of a DDL command that spans several records.
     */
    private var unCompleteDdlRecord: IDDLRecord? = null

    @Throws(IOException::class)
    fun replay() {
        try {
            while (redoFile.hasNext()) {
                val page = redoFile.next()
                // Returns rather than skipping, so no later page is read; the finally block still
                // flushes and closes.
                if (page.timestamp > maxTime) return
                while (page.hasNext()) {
                    val record = page.next()
                    if (record.cubeId != redoCubeId ||  isInvalid(record.tid)) continue
                    replayRecord(record)
                }
            }
        } finally {
            writer.force()
            writer.close()
            redoFile.close()
        }
    }

    /**
     * A tid is skipped when it is above maxTid or listed in ignoreTid; with the defaults
     * (Long.MAX_VALUE, empty set) none is.
     */
    private fun isInvalid(tid: Long): Boolean {
        if (tid > maxTid) return true
        if (ignoreTid.contains(tid)) return true
        return false
    }

    @Throws(IOException::class)
    private fun replayRecord(record: IRedoRecord) {
        if (record is IDDLRecord) {
            // Parts are merged until the one marked isEofDDL arrives. The writer is flushed and
            // closed before DDL, then the row and writer are rebuilt so later DML matches the new
            // metadata.
            val ddlRecord = unCompleteDdlRecord?.let { record.consolidate(it) } ?: record
            unCompleteDdlRecord = if (record.isEofDDL) null else ddlRecord
            if (!record.isEofDDL) return
            writer.force()
            writer.close()
            ddlRecord.replayDDL(olap)
            row = if(cube.metadata.enabledPartition)
                InputRow(cube.metadata.getPartitionCubeMetadata(cube.metadata.partition.allPartitionItems[0]))
            else InputRow(cube.metadata)

            writer = cube.createWriter()
            return
        }

        if (record is IDMLRecord) {
            record.replayDML(cube, writer, row)
            return
        }

        // Reached for any record of this cube that is neither DDL nor DML.
        throw Res.getNotSupportedException("impossible Redo Type ${record.redoType} for cube:${this.redoCubeId }")
    }
}
