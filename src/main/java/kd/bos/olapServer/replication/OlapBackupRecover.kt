/*
 * Takes full and incremental backups of an OlapWorkspace and restores from them by replaying redo.
 * A full backup copies the workspace and index.json and writes lsn.control with start and end both
 * set to the backup point. An increment copies the redo files between the last recorded point and
 * the new one. Each backup records its point through BackupUtil, and later increments and recovery
 * read it back as lastPoint.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.nio.file.Files

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.Res

//本系统的增量备份等redo强相关，因此有后续进度依赖节点在必须要重放redo。
//全量备份完全依赖节点，redo重放的起点用全量目录下的lsn.control确认
class OlapBackupRecover(private val olap: OlapWorkspace, private val conf:ReplicationConf)
{

    fun totalBackup(backupPoint: Long){
        val backupUtil = BackupUtil(conf._node.backupPath, false)

        try{

            val backupDir =backupUtil.createBackupDir(BackupType.Total)

            //1. 备份元数据和数据
            olap.backupOlap(backupDir)
            //2. 备份索引
            val indexJsonFile =Paths.get(olap.rootPath,"index.json").toFile()
            indexJsonFile.copyTo(Paths.get(backupDir,indexJsonFile.name).toFile())

            val controlFile =Paths.get(backupDir,"lsn.control").toString()

            ControlConfig(backupPoint,backupPoint).save(controlFile)

            //3. 写前进记录
            backupUtil.writeBackupRecord(backupDir, backupPoint, backupPoint)

        }finally {
            backupUtil.close()
        }
    }

    fun incrementBackup(backupPoint:Long)
    {
        val backupUtil = BackupUtil(conf._node.backupPath,false)

        try {


            //1. 比对上一次增量或全量备份点，确保二者没有空隙
            val beginPage = backupUtil.lastPoint
            val endPage=backupPoint
            // With no new point since the last backup, no directory is created; finally still
            // closes the util.
            if(beginPage==endPage) return

            val backupDir = backupUtil.createBackupDir(BackupType.Increment)

            //2. 复制文件
            val beginFile = LSNUtil.fileLSN(beginPage)
            val endFile = LSNUtil.fileLSN(endPage)
            var cur = beginFile
            // Copies whole redo files, from the one holding beginPage through the one holding
            // endPage; a missing file aborts with an exception.
            while(cur<=endFile)
            {
                val curName=LSNUtil.getFileName(cur)
                val source =Paths.get(conf._node.redoPath,curName)
                if(!source.toFile().exists())
                {
                    throw  Res.getRuntimeException(Res.ReplicationSlaveException_1,curName)
                }
                val dest = Paths.get(backupDir, curName)
                Files.copy(source, dest)
                cur=LSNUtil.nextFileLSN(cur)
            }

            //3. 控制文件
            val controlFile =Paths.get(backupDir,"lsn.control").toString()
            ControlConfig(beginPage,endPage).save(controlFile)

            //4. 写前进记录
            backupUtil.writeBackupRecord(backupDir, beginPage, endPage)

        } finally {
            backupUtil.close()
        }
    }


    //恢复
    fun recovery(backupPath:String)
    {
        var backupUtil: BackupUtil? =null
        try {
            backupUtil = BackupUtil(backupPath,true)

            //1. 读取就olap中的控制文件
            val controlFileName =Paths.get(olap.rootPath,"lsn.control").toString()
            // Without a local control file, the (0,0) default makes the next step restore the last
            // full backup.
            var controlConfig = if(File(controlFileName).exists()) ControlConfig.readControlConfig(controlFileName) else ControlConfig(0,0)

            //2. 若需要, 先恢复全量备份
            if(controlConfig.recoveryEndLSN==0L)
            {
                //2.1 读全量备份的控制文件
                val lastTotal =backupUtil.lastTotalBackup
                // An empty name means no full backup exists, so controlConfig stays (0,0) and
                // replay starts from 0.
                if(lastTotal!="")
                {
                    ReplicationManager.logger.info { "total recover path "+backupPath }
                    val totalRecoverPath =Paths.get(backupPath, lastTotal).toString()

                    olap.recoveryOlap(totalRecoverPath)

                    // Replay then starts at the start point in the full backup's own lsn.control.
                    controlConfig= backupUtil.getControlConfig(lastTotal)
                }

            }

            //3. 若重进开始之前重放redo
            val replayStart=controlConfig.recoveryStartLSN
            val replayEnd =backupUtil.lastPoint
            // Only redo past the start point is copied and replayed; for example, start 100 with
            // lastPoint 250 replays that range, while equal values skip replay.
            if(replayEnd>replayStart)
            {
                val controlConfig =ControlConfig(replayStart,replayEnd)

                backupUtil.copyRedo(replayStart, replayEnd,conf._node.redoPath)
                ReplicationManager.replayRedo(controlConfig,conf._node.redoPath)
            }
            // Once any backup point exists, this makes recoveryEndLSN nonzero, so a rerun skips
            // the full restore and replays only newer points.
            ControlConfig(replayEnd,replayEnd).save(controlFileName)

        }catch (e:Exception) {
            ReplicationManager.logger.error {
                "数据恢复失败。异常信息 $e："+e.stackTrace.joinToString("\n\t")
            }

            // backupUtil stays null if its constructor threw, which is why finally closes it with
            // a null-safe call.
            throw e
        } finally {
            backupUtil?.close()
        }

    }

}
