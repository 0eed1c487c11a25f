/*
 * Runs one cube backup into the given stream, rooted at rootPath; use closes the CubeBackup
 * afterwards, which releases its lock and items even when backup throws.
 */
package kd.bos.olapServer.backup

import java.io.OutputStream

import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.storages.CubeWorkspace

class BackupCommandExecutor(command: BackupCommandInfo,
                            private val cubeWorkspace: CubeWorkspace,
                            private val webStream : OutputStream,
                            private val rootPath : String){
    fun run(){
        CubeBackup(cubeWorkspace,webStream,rootPath).use {
            it.backup()
        }
    }
}
