/*
 * Stores a pair of recovery LSN bounds as two big-endian longs in a small binary file and reads
 * them back. Reading rejects files whose start is negative or past the end.
 */
package kd.bos.olapServer.replication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream

import kd.bos.olapServer.tools.Res

class ControlConfig(
        val recoveryStartLSN: Long,
        val recoveryEndLSN: Long) {

    fun save(filePath: String) {
        DataOutputStream(BufferedOutputStream(FileOutputStream(filePath))).use {
            it.writeLong(recoveryStartLSN)
            it.writeLong(recoveryEndLSN)
        }
    }

    companion object {
        fun readControlConfig(configFilePath: String): ControlConfig {
            try {
                return DataInputStream(BufferedInputStream(FileInputStream(configFilePath))).use {
                    val startLSN = it.readLong()
                    val endLSN = it.readLong()
                    // Equal bounds pass, e.g. 0 and 0; a start of 5 with an end of 3 fails here.
                    require(0 <= startLSN && startLSN <= endLSN)
                    ControlConfig(startLSN, endLSN)
                }
            } catch (e: Exception) {
                // Any failure, including a missing file, a file too short for two longs, or the
                // range check above, comes out as one runtime exception that names the path.
                throw Res.getRuntimeException(Res.controlConfigException_1, configFilePath)
            }

        }
    }
}
