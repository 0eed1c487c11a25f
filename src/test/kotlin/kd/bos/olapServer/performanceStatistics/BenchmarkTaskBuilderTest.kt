/*
 * Runs the benchmark command of OlapTools on a temporary directory and checks the profile it
 * writes; the directory is deleted whether the checks pass or not.
 */
package kd.bos.olapServer.performanceStatistics

import java.io.File
import java.nio.file.Files

import kd.bos.olapServer.tools.JsonHelper
import kd.bos.olapServer.tools.OlapTools
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BenchmarkTaskBuilderTest {
    @Test
    fun benchmarkWritesEveryThroughputAndRemovesItsCube() {
        val dir = Files.createTempDirectory("benchmark").toFile()
        try {
            OlapTools.main(arrayOf("benchmark", dir.path, dir.path, "true"))
            val profile = File(dir, "olaplogs/profile/benchmark.profile")
            val values = JsonHelper.mapper.readValue(profile, Map::class.java)
            // The profile is read as a JSON map of sixteen entries, each of which must be a number
            // above zero; a failing entry is named in the assertion message.
            assertEquals(16, values.size)
            values.forEach { (name, value) -> assertTrue((value as Number).toLong() > 0, "$name: $value") }
            // the benchmark cube is built in a temporary folder that is gone afterwards
            assertEquals(listOf("olaplogs"), dir.list()!!.toList())
        } finally {
            dir.deleteRecursively()
        }
    }
}
