package kd.bos.olapServer.dataAdapter

/**
 * Walks the metadata entries; objectId, fieldId and value describe the entry reached by next().
 */
interface IMetadataReader : AutoCloseable {
    val type: String

    val objectId: Int

    val fieldId: Int

    val value: Any?

    fun next(): Boolean
}
