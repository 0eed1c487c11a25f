/*
 * Starts a real OlapServer on a temporary folder and drives it over java.net.http the way a client
 * would. Metadata, save, import, computing, select, export, batch, function, backup and recovery
 * commands must each answer with status 200 and the expected rows, and a refused save must answer
 * 500 with its error text. A second test runs the server's main entry in a child JVM with a
 * replication setting it cannot meet, and expects the process to end with exit code 1.
 */
package kd.bos.olapServer.server

import java.io.File
import java.lang.management.ManagementFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * One command of each type through HTTP: POST /<cube>, the command JSON on the first line of the
 * body, its payload after it.
 */
class OlapServerHttpTest {
    /**
     * One client serves every request; send is synchronous, so each command finishes before the
     * next one is sent.
     */
    private val client = HttpClient.newHttpClient()

    private fun post(port: Int, cube: String, command: String, payload: ByteArray = ByteArray(0)): HttpResponse<ByteArray> {
        // Newlines are removed from the command because the server takes the first line of the
        // body as the command; the single newline added after it separates the command from the
        // payload bytes.
        val body = (command.replace("\n", "") + "\n").toByteArray() + payload
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/$cube")).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build()
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray())
    }

    /**
     * Fails the test unless the status is 200, using the response body as the failure message, and
     * otherwise returns the body as text.
     */
    private fun ok(port: Int, cube: String, command: String, payload: String = ""): String {
        val response = post(port, cube, command, payload.toByteArray())
        assertEquals(200, response.statusCode(), String(response.body()))
        return String(response.body())
    }

    @Test
    fun eachCommandTypeAnswersOverHttp() {
        val root = Files.createTempDirectory("olapHttp").toFile()
        val server = OlapServer(root.path)
        try {
            // Port 0 lets the system pick a free port; start returns the port it bound, and every
            // request below uses it.
            val port = server.start(0)
            fun meta(json: String) = ok(port, "Sales", """{"type":"updateMetadata.v1",$json}""")
            meta(""""action":"create","metadataType":"Cube","name":"Sales"""")
            meta(""""action":"create","metadataType":"Dimension","name":"Year","ownerUniqueName":"Sales"""")
            meta(""""action":"create","metadataType":"Member","ownerUniqueName":"Sales.Year","items":[{"type":"member.v1","name":"2020"},{"type":"member.v1","name":"2021"}]""")
            meta(""""action":"create","metadataType":"Dimension","name":"Org","ownerUniqueName":"Sales"""")
            meta(""""action":"create","metadataType":"Member","ownerUniqueName":"Sales.Org","items":[{"type":"member.v1","name":"A"},{"type":"member.v1","name":"B"},{"type":"member.v1","name":"C"}]""")
            meta(""""action":"create","metadataType":"Measure","name":"Amount","ownerUniqueName":"Sales","properties":{"dataType":"decimal"}""")

            val save = """"dimensions":["Year","Org"],"measures":["Amount"],"fixedDimensions":[]"""
            ok(port, "Sales", """{"type":"save.v3",$save}""", "[3,\"0:2020\",\"0:A\"]")
            ok(port, "Sales", """{"type":"save.v2",$save}""", "[[4,\"0:2020\",\"0:B\"]]")
            ok(port, "Sales", """{"type":"save.v1",$save}""", "[[5,\"0:2021\",\"0:A\"]]")
            ok(port, "Sales", """{"type":"import.v1","saveCommand":{"type":"save.v3",$save}}""", "[6,\"0:2021\",\"0:B\"]")
            // The expression stores C = A + B for each year, so 2020 gets 3 + 4 = 7 and 2021 gets
            // 5 + 6 = 11, the two C rows in the expected list below.
            ok(port, "Sales", """{"type":"computing.v1","mainDimName":"Org","mainMeaName":"Amount","filter":[],"expressionItems":[{"type":"felExpress","leftMember":"C","rightMembers":[],"expression":"A + B"}]}""")

            val select = """"dimensions":["Year","Org"],"measures":["Amount"]"""
            // Kept in the text order that SalesCube.rows sorts into, so "11 2021 C" comes before
            // "3 2020 A".
            val all = listOf("11 2021 C", "3 2020 A", "4 2020 B", "5 2021 A", "6 2021 B", "7 2020 C")
            assertEquals(all, SalesCube.rows(ok(port, "Sales", """{"type":"select.v3",$select}""")))
            assertEquals(all, SalesCube.rows(ok(port, "Sales", """{"type":"export.v1","queryCommand":{"type":"select.v3",$select}}""")))
            assertTrue(ok(port, "Sales", """{"type":"select.v1",$select,"filter":[{"name":"Org","values":["C"]}]}""").contains("11"))
            // C is listed among the distinct Org members because the computing command stored rows
            // for it.
            assertEquals(listOf("A", "B", "C"), SalesCube.rows(ok(port, "Sales", """{"type":"distinctSelect.v1","dimensions":["Org"],"measures":[]}""")))
            ok(port, "Plan", """{"type":"batch.v1","levels":[
                {"name":"dims","dependencies":["cube"],"commands":[{"type":"updateMetadata.v1","action":"create","metadataType":"Dimension","name":"Year","ownerUniqueName":"Plan"}]},
                {"name":"cube","commands":[{"type":"updateMetadata.v1","action":"create","metadataType":"Cube","name":"Plan"}]}]}""")
            // Sales and the Plan cube made by the batch above make the count 2.
            assertEquals("""{"cubeCount":"2"}""", ok(port, "", """{"type":"function.v1","name":"getCubeCount"}"""))

            // The backup answer is raw bytes, so post is used instead of ok; the bytes become the
            // payload of the recovery request, which restores them as a new cube named Copy.
            val backup = post(port, "Sales", """{"type":"backup.v1","target":{"type":"direct.v1"}}""")
            assertEquals(200, backup.statusCode())
            val recovery = post(port, "", """{"type":"recovery.v1","cubeName":"Copy","source":{"type":"direct.v1"}}""", backup.body())
            assertEquals(200, recovery.statusCode(), String(recovery.body()))
            assertEquals(all, SalesCube.rows(ok(port, "Copy", """{"type":"select.v3",$select}""")))

            // Z is not a member of Org, so the save fails; the server answers 500, and the body
            // carries the error text naming Z.
            val refused = post(port, "Sales", """{"type":"save.v3",$save}""", "[1,\"0:2020\",\"0:Z\"]".toByteArray())
            assertEquals(500, refused.statusCode())
            assertTrue(String(refused.body()).contains("Z"), String(refused.body()))
        } finally {
            // Runs in finally, so the port and the folder are released even when an assertion
            // fails.
            server.close()
            root.deleteRecursively()
        }
    }

    @Test
    fun aStartThatFailsEndsTheProgram() {
        val root = Files.createTempDirectory("olapStart").toFile()
        try {
            // The redo path points to a folder under root that the test never creates; the start
            // fails on it, and the output is expected to mention redopath.
            File(root, "replication.xml").writeText("<config><node><serverId>1</serverId><redoPath>${File(root, "none").path}</redoPath></node></config>")
            val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
            // The child JVM gets this JVM's class path and --add- options, then runs OlapServer's
            // main with the database folder and port 0; stderr is merged into the out file read
            // below.
            val process = ProcessBuilder(listOf(java) + ManagementFactory.getRuntimeMXBean().inputArguments.filter { it.startsWith("--add-") } +
                listOf("-cp", System.getProperty("java.class.path"), OlapServer::class.java.name, root.path, "0")).redirectErrorStream(true).redirectOutput(File(root, "out")).start()
            // waitFor gives up after 30 seconds, and destroyForcibly then ends a child that is
            // still running so it does not outlive the test; ended records whether the child had
            // stopped by itself.
            val ended = process.waitFor(30, TimeUnit.SECONDS)
            process.destroyForcibly()
            assertTrue(ended)
            assertEquals(1, process.exitValue())
            assertTrue(File(root, "out").readText().contains("redopath"))
        } finally {
            root.deleteRecursively()
        }
    }
}
