/*
 * Maps a container index to a file under rootPath and counts containers by probing which of those
 * files exist in the buffer provider. Subclasses supply the base name and extension. The count is
 * cached until clearCache is called.
 */
package kd.bos.olapServer.memoryMappedFiles.bigProviders

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider

abstract class AbstractBigListFileProvider(val bufferProvider: IByteBufferProvider,
                                           val rootPath: String) {
    private var _containerCount = -1


    abstract fun getFileName():String
    abstract  fun  getFileExt():String
    fun getPath(containerIndex: Int) :String {
        return getPath(containerIndex, getFileName(), getFileExt())
    }

    fun getPath(containerIndex: Int, fileName: String, fileExt: String) :String {
        // Index 0 gets no number: with name main and extension dat, index 0 gives main.dat and
        // index 2 gives main2.dat.
        return if (containerIndex == 0)
            Paths.get(rootPath,"$fileName.$fileExt").toString()
        else
            Paths.get(rootPath,"$fileName$containerIndex.$fileExt").toString()
    }

    val containerCount:Int
        get() {
            if (_containerCount < 0)
                _containerCount = getNextContainerCount(0)
            return _containerCount
        }


    fun clearCache() {
        _containerCount = -1
    }

    /**
     * Returns the first index at or after startIndex whose file is missing; the default of 1 skips
     * probing index 0.
     */
    fun getNextContainerCount(startIndex:Int = 1) :Int {
        for (i in startIndex until Int.MAX_VALUE) {
            val path = getPath(i)
            if (!bufferProvider.exist(path))
                return i
        }
        throw RuntimeException()
    }
}
