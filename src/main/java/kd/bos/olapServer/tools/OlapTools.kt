/*
 * Starts one maintenance tool from the command line: the first argument picks the tool and the
 * rest are passed on as strings. The usage text both answers a wrong call and sets how many
 * arguments each tool needs. Numbers are parsed with toLong or toInt, so a non-numeric LSN or
 * version ends the run with NumberFormatException.
 */
package kd.bos.olapServer.tools

import java.io.DataInputStream
import java.io.FileInputStream

import kd.bos.olapServer.performanceStatistics.BenchmarkTaskBuilder
import kd.bos.olapServer.server.OlapSession

/**
 * The tools entry: runs one tool by name with its arguments as given, e.g.
 * `java -cp ... kd.bos.olapServer.tools.OlapTools readLSNControl /data/replication/control`.
 */
object OlapTools {
    /**
     * Each tool line is its name, one space, then one <...> group for each required argument; the
     * check in main counts these groups, so editing this text changes which calls are accepted.
     */
    private const val usage = """usage: OlapTools <tool> <arguments>
  databaseDesensitization <cubePath>
  transactionLogRedo <targetPath> <cubeName> <backupFilePath|""> <transactionLogPath>
  downgradeMetadata <cubePath>
  readLSNControl <controlFilePath>
  updateLSNControl <controlFilePath> <recoveryStartLSN> <recoveryEndLSN>
  parseRedo <startLSN> <endLSN> <redoPath> <parseFilePath>
  totalBackup <databasePath> <backupPath>
  totalRecovery <backupPath> <databasePath>
  readCube <cubePath>
  recovery <backupVersion> <cubeName> <rootPath> <backupStreamFile: a cube backup after its header and version>
  benchmark <rootPath> <databasePath> [onlyUnitTest]"""

    /**
     * Marked JvmStatic so the JVM finds a static main on the OlapTools class and can start it
     * directly.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        // The tool's own arguments; a[0] is the first argument after the tool name.
        val a = args.drop(1)
        // a tool named with fewer arguments than its usage line lists gets the usage
        val line = usage.lines().firstOrNull { it.trim().startsWith("${args.firstOrNull()} ") }
        // The count is of <...> groups only: `<backupFilePath|"">` counts as one and benchmark's
        // [onlyUnitTest] is not counted, so it stays optional. Example: "updateLSNControl ctl 5"
        // gives 2 arguments against 3 groups and prints the usage. The trailing space in the
        // startsWith test stops a name from matching a longer one. With no arguments at all the
        // prefix is "null ", nothing matches, and the when below prints the usage. Extra arguments
        // are ignored.
        if (line != null && a.size < Regex("<[^>]*>").findAll(line).count()) return println(usage)
        // Names not in the list, and a call with no tool, print the usage. For benchmark, the
        // third argument is true only when it is "true" in any letter case; when it is missing,
        // the value is false.
        when (args.firstOrNull()) {
            "databaseDesensitization" -> CubeTool().databaseDesensitization(a[0])
            "transactionLogRedo" -> CubeTool().transactionLogRedo(a[0], a[1], a[2], a[3])
            "downgradeMetadata" -> CubeTool().downgradeMetadata(a[0])
            "readLSNControl" -> println(ReplicationTool().readLSNControl(a[0]))
            "updateLSNControl" -> ReplicationTool().updateLSNControl(a[0], a[1].toLong(), a[2].toLong())
            "parseRedo" -> ReplicationTool().parseRedo(a[0].toLong(), a[1].toLong(), a[2], a[3])
            "totalBackup" -> ReplicationTool().totalBackup(a[0], a[1])
            "totalRecovery" -> ReplicationTool().totalRecovery(a[0], a[1])
            "readCube" -> CubeFactory().openCubeReadAdapter(a[0]).use { cube ->
                cube.metadataReader.use { m ->
                    while (m.next()) println("metadata ${m.objectId} ${m.fieldId} ${m.value.let { if (it is IntArray) it.contentToString() else it }}")
                }
                // Prints the metadata first, then for each partition its dimension key rows and
                // after them every measure column, each line tagged with the partition key.
                for (partition in cube.partitionReadAdapters) {
                    // Each reader is closed by use once it is drained, even if printing throws.
                    partition.createDimensionKeysReader().use { k ->
                        while (k.next()) println("keys ${partition.partitionKey} ${k.current.joinToString(",")}")
                    }
                    // A measure reader is used and closed before the next one is created.
                    for (measure in partition.createMeasureDataReaders()) measure.use { m ->
                        while (m.next()) println("measure ${partition.partitionKey} ${m.name} ${m.current}")
                    }
                }
            }
            "recovery" -> DataInputStream(FileInputStream(a[3])).use { CubeFactory().recovery(a[0].toInt(), a[1], a[2], it) }
            "benchmark" -> BenchmarkTaskBuilder(a[0], a[1], a.getOrNull(2).toBoolean()).use { it.run(OlapSession("")) }
            else -> println(usage)
        }
    }
}
