/*
 * Describes the header and content of a run-length list file by extending DynamicIntMetadata,
 * opened either from a byte buffer resource or from a file name.
 */
package kd.bos.olapServer.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResource
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferResource

class RunLengthMetadata(byteResource: IByteBufferResource, headItems: RunLengthHeadFieldCollection = RunLengthHeadItems) :
        DynamicIntMetadata(byteResource, headItems) {
    /**
     * A single head-field collection shared by every instance built with the default argument.
     */
    private companion object {
        val RunLengthHeadItems = RunLengthHeadFieldCollection()
    }

    /**
     * Opens the file writable unless isReadonly is true.
     */
    constructor(fileName: String, isReadonly: Boolean = false)
            : this(ByteBufferResource(fileName, isReadonly))

    open class RunLengthHeadFieldCollection : DynamicIntHeadFieldCollection("Acme Shrek OLAP RunLength:Alex Moreau") {
    }
}
