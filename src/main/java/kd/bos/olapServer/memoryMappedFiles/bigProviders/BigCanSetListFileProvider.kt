/*
 * Names the container files of BigCanSetListProvider index.yxw, index1.yxw, index2.yxw and so on
 * under the root path.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

internal class BigCanSetListFileProvider(bufferProvider: IByteBufferProvider, rootPath: String): AbstractBigListFileProvider(bufferProvider,rootPath) {
    override fun getFileName() : String {
        return  "index"
    }

    override fun getFileExt() : String {
        return "yxw"
    }

}
