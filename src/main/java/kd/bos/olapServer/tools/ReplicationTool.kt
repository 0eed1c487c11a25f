/*
 * Exposes replication maintenance as plain calls. Reading and rewriting the recovery LSN range go
 * through a control file, and dumping redo records goes through RedoParser. Full backup and
 * restore of a database directory go through OlapWorkspace. Each method builds what it needs and
 * keeps no state between calls.
 */
package kd.bos.olapServer.tools

import java.io.File

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.replication.ControlConfig
import kd.bos.olapServer.storages.OlapWorkspace

class ReplicationTool {

    /**
     * Returns (recoveryStartLSN, recoveryEndLSN), or null when the control file does not exist.
     */
    fun readLSNControl(controlFilePath:String):Pair<Long,Long>?{
        return if(File(controlFilePath).exists()) {
            val controlConfig = ControlConfig.readControlConfig(controlFilePath)
            val recoveryStartLSN = controlConfig.recoveryStartLSN
            val recoveryEndLSN = controlConfig.recoveryEndLSN
            Pair(recoveryStartLSN,recoveryEndLSN)
        }else null
    }

    fun updateLSNControl(controlFilePath: String, recoveryStartLSN: Long, recoveryEndLSN: Long){
        val controlConfig = ControlConfig(recoveryStartLSN,recoveryEndLSN)
        controlConfig.save(controlFilePath)
    }

    fun parseRedo(startLSN:Long,endLSN:Long,redoPath:String,parseFilePath:String){
        RedoParser(startLSN, endLSN, redoPath, parseFilePath).parse()
    }

    fun totalBackup(databasePath:String,backupPath:String){
        val olapMetadata = OlapMetadata.ReadFrom(databasePath)
        val olapWorkspace = OlapWorkspace(olapMetadata, databasePath)
        val backupDir = File(backupPath)
        // A path naming an existing file is refused; a missing directory is created before
        // backupOlap writes into it.
        if(backupDir.isFile) throw java.lang.RuntimeException("$backupPath is a file, but required a directory.")
        if(!backupDir.exists()){
            backupDir.mkdirs()
        }
        olapWorkspace.backupOlap(backupPath)
        val indexJsonFile = Paths.get(databasePath, "index.json").toFile()
        val file = Paths.get(backupPath, indexJsonFile.name).toFile()
        // index.json in the backup directory is overwritten, so a second backup into the same place
        // carries the current metadata.
        indexJsonFile.copyTo(file, overwrite = true)
    }

    fun  totalRecovery(backupPath:String,databasePath:String){
        // Metadata is read from the target database directory, not from the backup.
        val olapMetadata = OlapMetadata.ReadFrom(databasePath)

        val olapWorkspace = OlapWorkspace(olapMetadata, databasePath)
        olapWorkspace.recoveryOlap(backupPath)
    }


}
