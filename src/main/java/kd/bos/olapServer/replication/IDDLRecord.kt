/*
 * A DDL redo record: it replays on the workspace, exposes its command and can merge with another
 * record.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.storages.OlapWorkspace

interface IDDLRecord : IRedoRecord {
    fun replayDDL(olap: OlapWorkspace)

    val isEofDDL: Boolean

    val ddlCommand: String
    /**
     * 将自身和record合并成一条新的DDL日志
     */
    fun consolidate(record: IRedoRecord): IDDLRecord

}
