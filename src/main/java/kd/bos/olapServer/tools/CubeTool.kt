/*
 * Offline maintenance operations on cube directories. The first operation blanks every stored
 * measure value and empties the measure heap files. The second rebuilds a cube by replaying the
 * mix transaction log, with or without a backup file. The third rewrites MMF metadata as cube.json
 * and removes the MMF files.
 */
package kd.bos.olapServer.tools

import java.io.File
import java.io.FileInputStream

import kd.bos.olapServer.backup.RecoveryMixTransactionLog
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataEntities.IMeasureValues
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer.storages.AbstractCubeWorkspace
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.IMetadataDatabase
import kd.bos.olapServer.storages.OlapWorkspace

class CubeTool {
    /**
     * 将 存量数据都置null
     */
    fun databaseDesensitization(cubePath: String) {
        val cubeWorkspace = CubeWorkspace(cubePath)
        val cube = cubeWorkspace.metadata
        cubeWorkspace.subWorkspaces.forEach {
            val subWorkspace = it
            val rowCount = subWorkspace.rowCount
            if (rowCount > 0) {
                val list = subWorkspace.dataStorage.createValuesList()
                // One shared object serves every row because it holds no per-row data; its count
                // equals the cube's measure count.
                val measureValues = NullMeasureValues(cube.measures.count)
                for (i in 0..list.count - 1) {
                    list[i] = measureValues
                }
                // Each partition's list is forced and closed before the next partition, and the
                // workspace is closed only after all partitions are done.
                list.force()
                list.close()
            }

        }
        cubeWorkspace.close()

        // After the workspace closes, each file named heap*.yxw in each measure's folder is
        // deleted and recreated empty; a missing folder gives null from listFiles and is skipped.
        cube.measures.forEach {
            File(
                Paths.get(
                    cubePath,
                    it.name
                ).toString()
            )
                .listFiles()
                ?.filter { it.name.startsWith("heap") && it.name.endsWith(".yxw") }
                ?.forEach { it.delete(); it.createNewFile() }
        }
    }

    /**
     * 从备份文件的集市日志那时间点，重新刷mix日志
     */
    fun transactionLogRedo(targetPath: String, cubeName: String, backupFilePath: String, transactionLogPath: String) {

        val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(targetPath), targetPath)

        // An empty path means no backup, so the rebuild gets null; otherwise the opened stream is
        // closed by use once rebuildCube returns.
        if (backupFilePath.length == 0) {
            RecoveryMixTransactionLog(olapWorkspace, cubeName, targetPath, null, transactionLogPath).rebuildCube()
        } else {
            FileInputStream(backupFilePath).use { backupStream ->
                RecoveryMixTransactionLog(
                    olapWorkspace,
                    cubeName,
                    targetPath,
                    backupStream,
                    transactionLogPath
                ).rebuildCube()
            }
        }
    }

    //  将 MMF 版本的元数据降级为 cube.json。
    fun downgradeMetadata(cubePath: String) {
        // cube.metaE marks MMF metadata; without it nothing is written or deleted.
        if (!File(cubePath, "cube.metaE").exists()) {
            println("目录 $cubePath 没有 MMF 版本的元数据，无需降级！")
            return
        }

        // cube.json is written inside use, before the three MMF files below are deleted, so the
        // metadata is written out before the originals are removed.
        IMetadataDatabase.readFrom(cubePath).createWriterContext().use {
            val cubeBuilder = it.cubeBuilder
            val json = JsonHelper.mapper.writeValueAsString(cubeBuilder)
            val newJsonFile = File(cubePath, "cube.json")
            newJsonFile.writeText(json)
        }

        File(cubePath, "cube.metaB").delete()
        File(cubePath, "cube.metaE").delete()
        File(cubePath, "cube.metaH").delete()
    }

    /**
     * Reports the given count but returns null for every index, so assigning it to a row clears
     * all of that row's measures.
     */
    private class NullMeasureValues(
        override val count: Int
    ) : IMeasureValues {
        override fun get(measureIndex: Int): Any? = null
    }
}
