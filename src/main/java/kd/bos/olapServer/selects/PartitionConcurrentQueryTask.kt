/*
 * Concurrent query task for one partition workspace, tagged with its session and index.
 */
package kd.bos.olapServer.selects

import kd.bos.olapServer.query.QuerySession
import kd.bos.olapServer.storages.PartitionCubeWorkspace

internal class PartitionConcurrentQueryTask(val querySession:QuerySession, val index:Int, subWorkspace:PartitionCubeWorkspace) : ConcurrentQueryTask<PartitionCubeWorkspace>(subWorkspace) {
    @Volatile
    private var _canQuickEnter = true

    /**
     * Returns true at most once, only while the task is open, has data, has no users and no writer
     * holds the data lock.
     */
    fun canQuickEnter(): Boolean {
        if (isClosed || isNotMoreData || userCount > 0 || !_canQuickEnter || !cubeWorkspace.dataLock.notHasWriter()) return false
        _canQuickEnter = false
        return true
    }

}
