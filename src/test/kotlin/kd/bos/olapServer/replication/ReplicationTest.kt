package kd.bos.olapServer.replication

import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.management.ManagementFactory
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.server.OlapServer
import kd.bos.olapServer.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * A master (this JVM) and its slaves (other JVMs, as ReplicationManager is one object per JVM) on
 * loopback ports. The master's vip is 127.0.0.1; the slaves' vip is one no interface holds, else a
 * slave finding the vip on its host would ask the master to hand over.
 */
class ReplicationTest {

    @Test
    fun rowSavedOnMasterIsReadOnSlaves() {
        val base = Files.createTempDirectory("olapReplication").toFile()
        // Binds port 0 to get a free loopback port, then releases it so every config can use it as
        // the master's replication port.
        val redoPort = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        // slave 2 is synchronous (listed in synSlavesID: each page is sent as it is flushed and a
        // commit waits for its ack), slave 3 asynchronous (fed from the master's redo files)
        val masterRoot = writeConf(File(base, "master"), 1, "127.0.0.1", master = true, redoPort)
        // A var, because the master is replaced by a new instance when it restarts.
        var master = OlapServer(masterRoot.path)
        val slaves = ArrayList<Process>()
        try {
            master.start(0)
            val save = """{"type":"save.v3","dimensions":["Region"],"measures":["Amount"],"fixedDimensions":[]}"""
            fun startSlave(id: Int, run: Int): File {
                val root = writeConf(File(base, "slave$id"), id, "127.0.0.2", master = false, redoPort)
                val log = File(base, "slave$id-$run.log")
                // Each slave runs in its own JVM with this JVM's java, its --add- options and its
                // class path, given its root and port 0.
                slaves.add(ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path) +
                        ManagementFactory.getRuntimeMXBean().inputArguments.filter { it.startsWith("--add-") } +
                        listOf("-cp", classPath(), OlapServer::class.java.name, root.path, "0"))
                    .redirectErrorStream(true).redirectOutput(log).start())
                return log
            }
            fun awaitSlave(log: File, status: String): String {
                // The slave's HTTP port is read from its log once the slave prints it.
                val port = waitFor(20) { Regex("OLAP server on port (\\d+)").find(log.readText())?.groupValues?.get(1) }
                    ?: throw AssertionError("slave did not start: " + log.readText())
                // a streaming slave refuses writes of its own, a refused one everything
                val refusal = 500 to "The server is in the $status state; this operation is not allowed."
                // Any other answer is retried until the refusal comes or 20 seconds pass.
                assertEquals(refusal, waitFor(20) { post(port, "Sales", save + "\n[1,\"1:East\"]").takeIf { it == refusal } }, log.readText())
                return port
            }
            // slave 1 takes the master's serverId: the master refuses it and it turns Unavailable
            val ports = listOf(2, 3, 1).map { startSlave(it, 1) }.zip(listOf("Slave", "Slave", "Unavailable"))
                .map { (log, status) -> awaitSlave(log, status) }.take(2)

            // The cube is created after the slaves are up, so it can reach them only through
            // replication.
            run(master, "Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"Sales"}""")
            run(master, "Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Region","ownerUniqueName":"Sales"}""")
            run(master, "Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Member","ownerUniqueName":"Sales.Region","items":[{"type":"member.v1","name":"East"},{"type":"member.v1","name":"West"}]}""")
            run(master, "Sales", """{"type":"updateMetadata.v1","action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal"}}""")
            run(master, "Sales", save, "[42,\"1:East\"]\n")

            val select = """{"type":"select.v3","dimensions":["Region"],"measures":["Amount"],"filter":[]}"""
            // Any member number is accepted before the name.
            val rows = listOf(Regex("\\[42,\"\\d+:East\"]"), Regex("\\[7,\"\\d+:West\"]"))
            fun assertRows(port: String, count: Int) {
                // Polls until the answer holds the first count expected rows.
                val answer = waitFor(20) { post(port, "Sales", select).takeIf { a -> rows.take(count).all { a.second.contains(it) } } }
                assertTrue(answer != null, post(port, "Sales", select).toString())
            }
            ports.forEach { assertRows(it, 1) }

            // master and slave go on from where they stopped (lsn.control, written on close); the
            // slaves stop first, as a slave waits for its master to end the stream
            slaves.forEach { it.destroy(); it.waitFor(20, TimeUnit.SECONDS) }
            master.close()
            master = OlapServer(masterRoot.path)
            master.start(0)
            // Saved while no slave runs, so the restarted slave 3 must catch up to show both rows.
            run(master, "Sales", save, "[7,\"2:West\"]\n")
            assertRows(awaitSlave(startSlave(3, 2), "Slave"), 2)
        } finally {
            // A slave still alive after 20 seconds is killed.
            slaves.forEach { it.destroy(); it.waitFor(20, TimeUnit.SECONDS); it.destroyForcibly() }
            master.close()
            base.deleteRecursively()
        }
    }

    /**
     * Every node gets its own redo and backup folders. All configs name slave 2 as synchronous and
     * point slaves at the master on 127.0.0.1.
     */
    private fun writeConf(root: File, serverId: Int, vip: String, master: Boolean, port: Int): File {
        File(root, "redo").mkdirs()
        File(root, "backup").mkdirs()
        File(root, "replication.xml").writeText("""
            <config>
              <node><serverId>$serverId</serverId><redoPath>${File(root, "redo")}</redoPath><backupPath>${File(root, "backup")}</backupPath><vip>$vip</vip></node>
              <master><masterReplication>$master</masterReplication><bindPort>$port</bindPort><synSlavesID>2</synSlavesID></master>
              <slave><slaveReplication>${!master}</slaveReplication><host>127.0.0.1</host><port>$port</port></slave>
            </config>""".trimIndent())
        return root
    }

    /**
     * The class path of this JVM: java.class.path under Maven, plus the loader's own entries where
     * a launcher loads the classes itself.
     */
    private fun classPath(): String {
        // This is null when the class loader is not a URLClassLoader, as with the default loader
        // since Java 9; then only java.class.path is used.
        val loader = Thread.currentThread().contextClassLoader as? URLClassLoader
        return (loader?.urLs.orEmpty().map { File(it.toURI()).path } + System.getProperty("java.class.path")).joinToString(File.pathSeparator)
    }

    private fun run(server: OlapServer, cube: String, command: String, payload: String = ""): String {
        val response = ByteArrayOutputStream()
        server.execute(cube, JsonHelper.mapper.readValue(command, CommandInfo::class.java), payload.byteInputStream(), response)
        return response.toString(Charsets.UTF_8)
    }

    private fun post(port: String, cube: String, body: String): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:$port/$cube").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        // HttpURLConnection gives an error body only through errorStream, which can be null; then
        // the body is empty.
        val stream = if (code == 200) connection.inputStream else connection.errorStream
        return code to (stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: "")
    }

    private fun <T> waitFor(seconds: Int, probe: () -> T?): T? {
        // Sets a deadline on nanoTime, probes every 100 ms, and returns null once the deadline
        // passes.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end) {
            probe()?.let { return it }
            Thread.sleep(100)
        }
        return null
    }
}
