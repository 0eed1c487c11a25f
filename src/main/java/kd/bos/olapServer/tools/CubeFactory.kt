/*
 * Implements the cube factory by delegation: opening a read adapter wraps the path in a
 * CubeReadAdapter, and recovery builds a CubeRecoveryAdapter and immediately runs it.
 */
package kd.bos.olapServer.tools

import java.io.DataInputStream

import kd.bos.olapServer.backup.CubeRecoveryAdapter
import kd.bos.olapServer.dataAdapter.ICubeFactory
import kd.bos.olapServer.dataAdapter.ICubeReadAdapter

class CubeFactory : ICubeFactory {
    override fun openCubeReadAdapter(path: String): ICubeReadAdapter {
        return CubeReadAdapter(path)
    }

    override fun recovery(backupVersion: Int, cubeName: String, rootPath: String, inputStream: DataInputStream) {
        CubeRecoveryAdapter(backupVersion, cubeName, rootPath, inputStream).recovery()
    }
}
