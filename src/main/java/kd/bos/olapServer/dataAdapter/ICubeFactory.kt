package kd.bos.olapServer.dataAdapter

import java.io.DataInputStream

/**
 * Opens cubes for reading and restores them from a backup stream.
 */
interface ICubeFactory {
    fun openCubeReadAdapter(path: String): ICubeReadAdapter

    fun recovery(backupVersion: Int, cubeName: String, rootPath: String, inputStream: DataInputStream)
}
