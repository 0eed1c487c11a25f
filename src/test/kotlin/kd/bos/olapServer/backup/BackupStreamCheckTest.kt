/*
 * Feeds hand-built or truncated byte streams to recovery.v1 and checks each refusal message word
 * for word. The helper writes a header text, a long, a file count and a tail of raw bytes, so each
 * case breaks one field. After all refusals the target cube must have neither a folder nor a
 * workspace entry.
 */
package kd.bos.olapServer.backup

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

import kd.bos.olapServer.dataSources.CommandInfo
import kd.bos.olapServer.server.TestServer
import kd.bos.olapServer.tools.JsonHelper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/**
 * The LZMA backup stream's checks: a recovery refuses a stream whose header, coder properties or
 * manifest is wrong, with its message, and leaves no cube behind.
 */
class BackupStreamCheckTest {
    /**
     * Layout written: header as UTF-8 bytes, an 8-byte long, a 4-byte file count, then the tail
     * bytes unchanged.
     */
    private fun stream(header: String, fileCount: Int, tail: ByteArray): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use {
            it.write(header.toByteArray(Charsets.UTF_8))
            it.writeLong(7L)
            it.writeInt(fileCount)
            it.write(tail)
        }
        return bytes.toByteArray()
    }

    @Test
    fun wrongStreamsAreRefused() {
        TestServer().use { s ->
            val command = JsonHelper.mapper.readValue(
                """{"type":"recovery.v1","cubeName":"Copy","source":{"type":"direct.v1"}}""", CommandInfo::class.java)
            // Every case must throw a RuntimeException; only its message is returned for
            // comparison.
            fun refusal(payload: ByteArray): String? = assertThrows(RuntimeException::class.java) {
                s.server.execute("Copy", command, ByteArrayInputStream(payload), ByteArrayOutputStream())
            }.message

            // Bytes fewer than a full header are refused with the same message as a wrong header.
            assertEquals("The backup file header is incomplete.", refusal("Kingdee Shrek".toByteArray()))
            // a header of the right length whose version is unknown
            assertEquals("The backup file header is incomplete.", refusal(stream("Kingdee Shrek backup v5", 0, ByteArray(5))))
            // Only two bytes follow the header where the next case gives five, so the properties
            // are refused as incomplete.
            assertEquals("The compression properties are incomplete.", refusal(stream(BackupConstant.backupFileHeader_v3, 0, byteArrayOf(93, 0))))
            // pb = 255 / 9 / 5 = 5 is above the LZMA limit of 4
            assertEquals("Invalid compression properties.", refusal(stream(BackupConstant.backupFileHeader_v4, 0, byteArrayOf(-1, 0, 0, 1, 0))))
            // With one file declared, the single tail byte 7 is read as a file type and refused,
            // as the message shows.
            assertEquals("Unknown backup file type: 7.", refusal(stream(BackupConstant.backupFileHeader_v3, 1, byteArrayOf(7))))

            // No refused stream may leave a folder or a registered cube behind.
            assertFalse(File(s.root, "Copy").exists())
            assertEquals(null, s.server.olapWorkspace.tryGet("Copy"))
        }
    }
}
