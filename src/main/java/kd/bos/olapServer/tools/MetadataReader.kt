/*
 * Walks the valid entries of a dictionary file as objectId, fieldId and value triples. next()
 * advances the iterator and close() closes the dictionary.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.dataAdapter.IMetadataReader
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.xObjects.XObjectDictionary
import kd.bos.olapServer.storages.MetadataXFileDatabase

class MetadataReader(path: String) : IMetadataReader {

    override val type: String
        get() = "MetadataReader.v1"

    private val dict: XObjectDictionary
    private val entryIterator: XObjectDictionary.IEntryIterator

    init{
        // A writer context on the same path is opened and closed once, before the dictionary is
        // opened.
        MetadataXFileDatabase(path).createWriterContext().use { }
        dict = XObjectDictionary.open(DefaultByteBufferProvider(path), true)
        entryIterator = dict.createValidEntryIterator()
    }

    /**
     * These three properties read the iterator's current entry, so they only make sense after
     * next() has returned true.
     */
    override val objectId: Int
        get() = entryIterator.objectId

    override val fieldId: Int
        get() = entryIterator.fieldId

    override val value: Any?
        get() = entryIterator.value

    override fun next(): Boolean {
        return entryIterator.next()
    }

    override fun close() {
        dict.close()
    }
}
