/*
 * A closable replication slave: start-up, full or incremental backup, and a status map.
 */
package kd.bos.olapServer.replication

import java.util.HashMap

interface IReplicationSlave : AutoCloseable {
    fun start()

    fun totalBackup()

    fun incrementBackup()

    val displayInfo: HashMap<String, Any>
}
