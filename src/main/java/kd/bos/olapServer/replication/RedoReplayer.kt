/*
 * Replays the cube's queued redo records in queue order. DML records share one lazily created row
 * writer. Each DDL record first forces and closes that writer, so earlier rows are written before
 * the schema change. With bSleep set, an empty queue gets one 10 ms wait and a single re-poll
 * before the loop ends. The finally block forces and closes any open writer, even when a replay
 * throws.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.metadata.IPartitionItem
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter
import kd.bos.olapServer.storages.OlapWorkspace

/**
 * 负责重放DDL 和DML 操作
 */
class RedoReplayer(private val cube: CubeWorkspace, private val olap: OlapWorkspace) {
    /**
     * 执行重放任务
     */
    fun executeJob(bSleep: Boolean) {
        // With partitioning on, the row is built from the first partition's metadata.
        var row: InputRow = if (cube.metadata.enabledPartition)
            InputRow(cube.metadata.getPartitionCubeMetadata(cube.metadata.partition.allPartitionItems[0]))
        else
            InputRow(cube.metadata)
        var writer: IInputRowWriter? = null

        var record: IRedoRecord? = cube.replayRedo.recordQueue.poll()
        try {
            while (record != null) {
                if (record is IDDLRecord) {
                    //先flush ，避免前后顺序错乱
                    writer?.force()
                    writer?.close()
                    writer = null

                    record.replayDDL(olap)
                } else if (record is IDMLRecord) {
                    // A new writer and row are built after each DDL, so they use the cube metadata
                    // as it stands then.
                    if (writer == null) {
                        if (cube.metadata.enabledPartition)
                            row = InputRow(cube.metadata.getPartitionCubeMetadata(cube.metadata.partition.allPartitionItems[0]))
                        else
                            row = InputRow(cube.metadata)
                        writer = cube.createWriter()
                    }
                    record.replayDML(cube, writer, row)
                }
                record = cube.replayRedo.recordQueue.poll()
                // Only one retry happens: if the second poll is also empty, the loop exits.
                if (bSleep && record == null) {
                    Thread.sleep(10)
                    record = cube.replayRedo.recordQueue.poll()
                }
            }
        } catch (e: Exception) {
            throw e
        } finally {
            writer?.force()
            writer?.close()
        }

    }

}
