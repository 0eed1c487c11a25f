/*
 * Walks the records in a redo page: it reads a head made of a short, an int and a long, copies a
 * body of the head's length, and builds the record class that matches the head's type.
 */
package kd.bos.olapServer.replication

import java.nio.ByteBuffer
import kd.bos.olapServer.tools.Res

class ReadedRedoPage : RedoPage(), Iterator<IRedoRecord> {
    override fun hasNext(): Boolean {
        // Position 0 marks a freshly flipped page, so the page head is skipped and the limit is
        // cut to len.
        if (buffer.position() == 0) {
            buffer.position(pageHeadSize)
            buffer.limit(len.toInt())
        }
        return buffer.hasRemaining()
    }

    override fun next(): IRedoRecord {
        return when (version.toInt()) {
            0 -> {
                val head = RedoRecordHead(buffer.short, buffer.int, buffer.long)
                val body = ByteBuffer.allocate(head.length)
                buffer.get(body.array(), 0, head.length)
                when (head.type) {
                    RedoType.METADATA -> DDLRecord(head, body)
                    RedoType.INSERT, RedoType.UPDATE -> DMLRecord(head, body)
                    RedoType.CubeRecover -> CubeRecoverRecord(head, body)
                    RedoType.TranStatus -> TranStatusRecord(head, body)
                }
            }
            else -> {
                throw Res.getRuntimeException(Res.readedRedoPageException_1, version)
            }
        }
    }
}
