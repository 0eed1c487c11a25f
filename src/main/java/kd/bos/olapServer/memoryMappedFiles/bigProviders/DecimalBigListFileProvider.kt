/*
 * Names the container files of DecimalBigListProvider main.dat, main1.dat, main2.dat and so on
 * under the root path.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

internal class DecimalBigListFileProvider(bufferProvider: IByteBufferProvider, rootPath: String): AbstractBigListFileProvider(bufferProvider,rootPath) {
    override fun getFileName() : String {
        return  "main"
    }

    override fun getFileExt() : String {
        return "dat"
    }

}
