/*
 * Names the two backup kinds used in replication: total and incremental.
 */
package kd.bos.olapServer.replication

enum class BackupType {
    Total,
    Increment
}
