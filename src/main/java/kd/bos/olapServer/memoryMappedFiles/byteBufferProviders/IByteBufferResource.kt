/*
 * Maps a head of headSize bytes and hands it to initAction. It maps further content regions and
 * takes back buffers through releaseBuffer.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

interface IByteBufferResource {
    fun open(
            headSize: Long,
            fileType: String,
            initAction: (IByteBuffer) -> Unit,
            checkAction: (IByteBuffer) -> Unit
    ): IByteBuffer

    fun getIsReadonly(): Boolean

    val length: Long

    fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer

    fun releaseBuffer(fileHeadBuffer: IByteBuffer?, contentBuffer: IByteBuffer?);

    fun force();
}
