package kd.bos.olapServer.server

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.nio.file.Files

import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.tools.JsonHelper

/**
 * An OlapServer on a database folder of its own; commands run through OlapServer.execute, the
 * dispatch each HTTP request goes through.
 */
class TestServer(val root: File = Files.createTempDirectory("olap").toFile()) : Closeable {
    /**
     * The setter is private so that only reopen can replace the server.
     */
    var server = OlapServer(root.path)
        private set

    /**
     * Runs one command (its JSON) with its payload and returns the response as text.
     */
    fun run(cubeName: String, command: String, payload: String = ""): String {
        val response = ByteArrayOutputStream()
        // The command goes through the same CommandInfo parsing and execute dispatch as an HTTP
        // request. The response is read back as UTF-8.
        server.execute(cubeName, JsonHelper.mapper.readValue(command, CommandInfo::class.java), payload.byteInputStream(), response)
        return response.toString(Charsets.UTF_8)
    }

    /**
     * Closes the server and opens the same folder again.
     */
    fun reopen() {
        // The old server is closed before the same folder is opened again.
        server.close()
        server = OlapServer(root.path)
    }

    override fun close() {
        // The server is closed before its folder is deleted.
        server.close()
        root.deleteRecursively()
    }
}
