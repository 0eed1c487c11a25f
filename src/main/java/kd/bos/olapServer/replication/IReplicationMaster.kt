/*
 * A closable replication master: start-up, buffer merging, syncing slaves to a point, full or
 * incremental backup, and a status map.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import java.util.HashMap

interface IReplicationMaster : AutoCloseable {

    fun start()

    fun tryMerge(buffer: ByteBuffer): Long

    fun syncSlaves(syncPoint: Long)

    fun totalBackup()

    fun incrementBackup()

    fun checkCanTotalBackup()

    val displayInfo: HashMap<String, Any>
}
