/*
 * Provides named byte buffer resources and can also check, delete, and create folders.
 */
package kd.bos.olapServer.memoryMappedFiles.byteBufferProviders

interface IByteBufferProvider {
    /**
     * 获取缓冲区，相同文件需返回同一个实例
     */
    fun getOrCreate(name: String, isReadonly: Boolean): IByteBufferResource
    fun createFolder(relativePath: String);

    fun exist(name: String): Boolean;

    fun delete(name: String);
}
