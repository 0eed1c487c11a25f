/*
 * Measures disk copy speed by copying one generated file and deleting the copy on each execute
 * call. init writes the source file only while sourceFile is unset, under the benchmark's hardware
 * folder. Clones share the source path and the file counter, so copies made in parallel get
 * distinct names. close removes the whole folder.
 */
package kd.bos.olapServer.performanceStatistics

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.tools.FileTools

class IOBenchmarkTask(name: String, private val fileNumber: AtomicInteger, ctx: BenchmarkContext)
    : BenchmarkTask(name, ctx) {
    private val ioBenchmarkPath = Paths.get(ctx.dataProvaider.benchmarkPath, "hardware")
    private val fileName = "IOBenchmark.profile"
    /**
     * The file is 256 MiB, which is 268,435,456 bytes.
     */
    private val fileSize = 1024 * 1024 * 256
    private var sourceFile: Path? = null
    /**
     * The count of 256 matches the file size in MiB.
     */
    override fun getStatisticCount(): Long = 256
    override fun init() {
        if (sourceFile == null) {
            val file = ioBenchmarkPath.toFile()
            if (!file.exists())
                file.mkdirs()
            sourceFile = Paths.get(ioBenchmarkPath.toString(), fileName)
            Files.newOutputStream(sourceFile).use {
                val buffer = ByteArray(1024) {
                    (it % 2).toByte()
                }
                // The range is inclusive, so the loop runs 262,145 times and the file ends up 1
                // KiB larger than fileSize.
                for (i in 0..fileSize step buffer.size) {
                    it.write(buffer)
                }
            }
        }
    }

    override fun execute() {
        // The shared counter gives each copy a unique suffix, for example
        // IOBenchmark.profile1.copy.profile.
        val path = Paths.get(ioBenchmarkPath.toString(), "$fileName${fileNumber.incrementAndGet()}.copy.profile")
        val targetFile = Files.copy(sourceFile, path, StandardCopyOption.REPLACE_EXISTING)
        targetFile.toFile().delete()
    }

    fun clone(): IOBenchmarkTask {
        return IOBenchmarkTask(name, fileNumber, ctx).apply {
            // Because the clone gets sourceFile here, its init skips writing the file again.
            this.sourceFile = this@IOBenchmarkTask.sourceFile
        }
    }

    override fun close() {
        // This deletes the shared source as well, so any clone still running loses its input.
        FileTools.deleteDir(ioBenchmarkPath.toFile())
    }
}
