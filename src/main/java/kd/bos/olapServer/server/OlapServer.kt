package kd.bos.olapServer.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.SequenceInputStream
import java.net.InetSocketAddress
import java.nio.file.Paths
import java.util.Enumeration
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.system.exitProcess

import kd.bos.olapServer.backup.BackupCommandExecutor
import kd.bos.olapServer.backup.RecoveryCommandExecutor
import kd.bos.olapServer.backup.sequenceLog.BigStreamCache
import kd.bos.olapServer.backup.sequenceLog.LogMessage
import kd.bos.olapServer.backup.sequenceLog.SeqLogWriter
import kd.bos.olapServer.common.CancellableToken
import kd.bos.olapServer.common.CommandTypes
import kd.bos.olapServer.common.OlapContext
import kd.bos.olapServer.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer.dataSources.BackupCommandInfo
import kd.bos.olapServer.dataSources.BatchCommandInfo
import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.ExportCommandInfo
import kd.bos.olapServer.dataSources.FunctionCommandInfo
import kd.bos.olapServer.dataSources.ImportCommandInfo
import kd.bos.olapServer.dataSources.Level
import kd.bos.olapServer.dataSources.MetadataCommandInfo
import kd.bos.olapServer.dataSources.RecoveryCommandInfo
import kd.bos.olapServer.dataSources.SaveCommandInfo
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.function.FunctionCommandExecutor
import kd.bos.olapServer.metadata.MetadataCommandExecutor
import kd.bos.olapServer.metadata.MetadataTypes
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.performanceStatistics.CommandContext
import kd.bos.olapServer.query.SelectCommandExecutor
import kd.bos.olapServer.replication.ReplicationContext
import kd.bos.olapServer.replication.ReplicationManager
import kd.bos.olapServer.security.OlapActions
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.storages.SaveCommandExecutor
import kd.bos.olapServer.tools.JsonHelper

/**
 * The server program. It opens the database folder (index.json and one folder per cube) and answers
 * commands over HTTP: a request is POST /<cubeName> (just / for commands without a cube); the first
 * line of its body is the command JSON, the rest is the command's payload (the rows of a save or
 * import, the backup bytes of a recovery). Commands that change a cube are written to that cube's
 * command log in its folder, in the format RecoveryMixTransactionLog reads.
 */
class OlapServer(val rootPath: String) : Closeable {
    val olapWorkspace = OlapWorkspace(OlapMetadata.ReadFrom(rootPath), rootPath)
    private val commandLogs = ConcurrentHashMap<String, SeqLogWriter>()
    private var httpServer: HttpServer? = null

    fun start(port: Int): Int {
        olapWorkspace.startGC()
        // Replication is set up before the HTTP server exists, so no request runs before
        // replication state is known. A failure here leaves no listener open.
        ReplicationManager.init(olapWorkspace, rootPath, ReplicationContext(port))
        val server = HttpServer.create(InetSocketAddress(port), 0)
        // Each request runs on its own pooled thread, with no upper limit on threads.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        httpServer = server
        return server.address.port
    }

    private fun handle(exchange: HttpExchange) {
        // Closing the exchange also ends the request; the response stream is closed by its own use
        // below.
        exchange.use {
            // A path of "/" gives an empty cube name, which commands without a cube expect.
            val cubeName = exchange.requestURI.path.trim('/')
            // The command line is read byte by byte from this stream, so every byte after the
            // first newline is left for the payload. A reader that read ahead would swallow
            // payload bytes.
            val body = exchange.requestBody.buffered()
            val response = ByteArrayOutputStream()
            val status = try {
                val command = JsonHelper.mapper.readValue(readLine(body), CommandInfo::class.java)
                execute(cubeName, command, body, response)
                200
            } catch (ex: Exception) {
                // Output written before the failure is dropped, so an error response holds only
                // the message.
                response.reset()
                response.write((ex.message ?: ex.toString()).toByteArray(Charsets.UTF_8))
                500
            }
            // A length of -1 tells HttpExchange that there is no response body.
            exchange.sendResponseHeaders(status, if (response.size() == 0) -1 else response.size().toLong())
            exchange.responseBody.use { response.writeTo(it) }
        }
    }

    /**
     * Runs one command as a request does: its own session, command context, locale and cancel token.
     */
    fun execute(cubeName: String, command: CommandInfo, payload: InputStream, response: OutputStream) {
        val session = OlapSession(cubeName)
        val context = CommandContext()
        session.context = context
        OlapContext.withContext(Locale.getDefault()) {
            OlapContext.withContext(session) {
                OlapContext.withContext(context) {
                    // The locale, session and command context are in place before the cancel
                    // token, and all are undone when the command returns or throws.
                    CancellableToken.withCancellable({ dispatch(cubeName, command, payload, response, context) })
                }
            }
        }
    }

    private fun dispatch(cubeName: String, command: CommandInfo, payload: InputStream, response: OutputStream, context: CommandContext) {
        when (command) {
            is ExportCommandInfo -> {
                verify(cubeName, OlapActions.ActionQuery)
                select(cubeName, command.queryCommand, response)
            }
            is SelectCommandInfo -> {
                verify(cubeName, OlapActions.ActionQuery)
                select(cubeName, command, response)
            }
            is ImportCommandInfo -> save(cubeName, command.saveCommand, payload, context)
            is SaveCommandInfo -> save(cubeName, command, payload, context)
            is MetadataCommandInfo -> {
                verify(cubeName, OlapActions.ActionMetadataUpdate)
                // The log writer is closed before the drop removes the cube folder that holds the
                // log file.
                if (command.metadataType == MetadataTypes.Cube && command.action == CommandTypes.drop) closeLog(cubeName)
                val cellSet = MetadataCommandExecutor(command, olapWorkspace, cubeName, context).run()
                // The log is written only after the executor returns; a failed command throws
                // before anything is logged.
                writeLog(cubeName, context) { it.setCommand(context.transactionVersion, command) }
                if (cellSet != null) JsonHelper.mapper.writeValue(response, cellSet)
            }
            is ComputingCommandInfo -> {
                verify(cubeName, OlapActions.ActionCompute)
                ComputingCommandExecutor(command, olapWorkspace, olapWorkspace.getCubeWorkspace(cubeName)).run()
                writeLog(cubeName, context) { it.setCommand(context.transactionVersion, command) }
            }
            is FunctionCommandInfo -> {
                verify(cubeName, OlapActions.ActionQuery)
                // An empty cube name runs the function against the whole workspace, with no cube.
                val result = FunctionCommandExecutor(command, olapWorkspace, if (cubeName.isEmpty()) null else olapWorkspace.getCubeWorkspace(cubeName)).execute()
                JsonHelper.mapper.writeValue(response, result)
            }
            is BackupCommandInfo -> {
                verify(cubeName, OlapActions.ActionCubeBackup)
                BackupCommandExecutor(command, olapWorkspace.getCubeWorkspace(cubeName), response, rootPath).run()
            }
            is RecoveryCommandInfo -> {
                verify(cubeName, OlapActions.ActionCubeRecovery)
                // Recovery acts on the cube named in the command, not on the cube in the request
                // path.
                closeLog(command.cubeName)
                RecoveryCommandExecutor(olapWorkspace, command, command.cubeName, rootPath, payload).run()
            }
            is BatchCommandInfo -> {
                // A level runs once every level it depends on has run; among ready levels, list
                // order wins. Each nested command gets an empty payload, so a save inside a batch
                // has no rows. Unmet or cyclic dependencies throw, but levels already run are not
                // undone.
                val done = HashSet<String?>()
                val levels = command.levels.toMutableList()
                while (levels.isNotEmpty()) {
                    val level: Level = levels.firstOrNull { l -> l.dependencies.orEmpty().all { done.contains(it) } }
                        ?: throw IllegalArgumentException("batch levels depend on levels that never run: " + levels.map { it.name })
                    level.commands.forEach { execute(cubeName, it, ByteArrayInputStream(ByteArray(0)), response) }
                    done.add(level.name)
                    levels.remove(level)
                }
            }
            else -> throw UnsupportedOperationException(command.toString())
        }
    }

    /**
     * The olap-wide strategies (such as a replication slave's) and the named cube's own (its health
     * reports) must both allow the action.
     */
    private fun verify(cubeName: String, action: OlapActions) {
        olapWorkspace.accessStrategies.verify(action)
        // tryGet returns null for an empty or unknown name, and then only the olap-wide check
        // applies.
        olapWorkspace.tryGet(cubeName)?.accessStrategies?.verify(action)
    }

    private fun select(cubeName: String, command: SelectCommandInfo, response: OutputStream) {
        SelectCommandExecutor(command, olapWorkspace, olapWorkspace.getCubeWorkspace(cubeName)).buildResult(response)
    }

    private fun save(cubeName: String, command: SaveCommandInfo, payload: InputStream, context: CommandContext) {
        verify(cubeName, OlapActions.ActionWrite)
        // The log record of a save is the command line followed by its rows, so the rows are kept
        // (in memory, or in a temporary file when large) while the save reads them.
        // Blank lines are left out, since the log's reader ends a save's rows at the first one.
        val lines = (sequenceOf(JsonHelper.mapper.writeValueAsString(command)) + payload.bufferedReader(Charsets.UTF_8).lineSequence().filter { it.isNotBlank() })
            .map { (it + System.lineSeparator()).byteInputStream(Charsets.UTF_8) }.iterator()
        val cache = BigStreamCache(File(System.getProperty("java.io.tmpdir")))
        var logged = false
        try {
            // The record is the command JSON line followed by the row lines, each ending with the
            // platform line separator.
            val record = cache.copy(SequenceInputStream(object : Enumeration<InputStream> {
                override fun hasMoreElements() = lines.hasNext()
                override fun nextElement() = lines.next()
            }))
            BufferedReader(InputStreamReader(record, Charsets.UTF_8)).use { reader ->
                reader.readLine()
                SaveCommandExecutor(olapWorkspace.getCubeWorkspace(cubeName), command, reader).write()
            }
            // once written, the log owns the cached rows and releases them
            logged = writeLog(cubeName, context) { it.setOtherData(context.transactionVersion, cache) }
        } finally {
            // The cache is closed here only when it was not handed to the log, which happens when
            // there is no transaction version or the cube is gone.
            if (!logged) cache.close()
        }
    }

    private fun writeLog(cubeName: String, context: CommandContext, fill: (LogMessage) -> Unit): Boolean {
        // a dropped cube's folder is gone, and its log with it
        val name = olapWorkspace.tryGet(cubeName)?.metadata?.name
        // A negative transaction version means there is nothing to log.
        if (context.transactionVersion < 0 || name == null) return false
        // the log lies in the cube's folder, where TransactionManager reads the last id back on open
        val writer = commandLogs.computeIfAbsent(name.uppercase()) {
            SeqLogWriter(Paths.get(rootPath, name).toString(), "commands", ".log", ".logz", 1000, 10, 10)
        }
        val message = LogMessage()
        fill(message)
        // requests run on several threads; a cube's log writer takes one record at a time
        synchronized(writer) {
            writer.write(context.transactionVersion, message.logData)
            writer.flush()
        }
        return true
    }

    /**
     * Closes and forgets a cube's log writer before its folder goes (a drop, a recovery), so that the
     * next command on that name opens the log in the new folder.
     */
    private fun closeLog(cubeName: String) {
        commandLogs.remove(cubeName.uppercase())?.close()
    }

    override fun close() {
        httpServer?.stop(0)
        // ReplicationManager is initialised only in start, so a server that never started does not
        // close it.
        if (httpServer != null) ReplicationManager.close()
        commandLogs.values.forEach { it.close() }
        olapWorkspace.close()
    }

    companion object {
        private fun readLine(stream: InputStream): String {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = stream.read()
                // Reading stops at a newline or at end of stream, and a trailing CR is trimmed, so
                // CRLF bodies work. An empty body yields an empty line, the JSON parse then fails,
                // and the request gets 500.
                if (b == -1 || b == '\n'.code) break
                line.write(b)
            }
            return line.toString(Charsets.UTF_8).trimEnd('\r')
        }

        /**
         * Arguments: the database folder and the port (8080 when left out).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            // Without arguments the database folder is olapData under the working directory.
            val root = File(args.getOrElse(0) { "olapData" }).absoluteFile
            root.mkdirs()
            val server = OlapServer(root.path)
            // The hook closes the server on a normal exit, on a signal, and on the exitProcess
            // after a failed start.
            Runtime.getRuntime().addShutdownHook(Thread { server.close() })
            val port = try {
                server.start(args.getOrElse(1) { "8080" }.toInt())
            } catch (ex: Exception) {
                // a start that fails (a refused replication.xml, a port in use) ends the program,
                // which the threads it already started would otherwise keep alive
                ex.printStackTrace()
                exitProcess(1)
            }
            println("OLAP server on port $port, database folder $root")
        }
    }
}
