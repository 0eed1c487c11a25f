/*
 * Carries the web port and a 16-byte configuration digest, zero-filled by default.
 */
package kd.bos.olapServer.replication

class ReplicationContext(val webPort: Int, val configMd5: ByteArray = ByteArray(16)) {
}
