/*
 * A DML redo record: it fills a reusable InputRow with an inserted row or updated measures, then
 * replays it into a cube.
 */
package kd.bos.olapServer.replication

import kd.bos.olapServer.dataEntities.InputRow
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IInputRowWriter

interface IDMLRecord : IRedoRecord {
    /**
     * 回放对应的事务的DML操作, 只能添加行和更新度量值
     */
    fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow)

    fun getRow(row: InputRow)

    fun getMeasures(row: InputRow)
}
