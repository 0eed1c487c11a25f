/*
 * Restores one cube by wrapping the incoming request stream in a buffered data stream and passing
 * it to CubeRecovery with the workspace, cube name and root path.
 */
package kd.bos.olapServer.backup

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream

import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.storages.OlapWorkspace

internal class RecoveryCommandExecutor(private val olapWorkspace: OlapWorkspace,
                                       private val commandInfo: RecoveryCommandInfo,
                                       private val cubeName: String,
                                       private val rootPath: String,
                                       private val webInputStream: InputStream) {
    init {
        // A blank cube name makes construction fail with IllegalArgumentException.
        require(cubeName.isNotBlank())
    }

    fun run() {
        // use closes the wrapper, and with it the web stream, when recovery returns or throws.
        DataInputStream(BufferedInputStream(this.webInputStream)).use { inputStream ->
            CubeRecovery(this.olapWorkspace, this.cubeName, this.rootPath, inputStream).recovery()
        }
    }
}
