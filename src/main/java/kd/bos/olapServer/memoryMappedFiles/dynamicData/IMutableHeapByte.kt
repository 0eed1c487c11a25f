/*
 * Write side of the byte heap: update takes the previous position, or 0 for none, and returns the
 * position now holding the bytes.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

interface IMutableHeapByte : IImmutableHeapByte {

    fun update(oldPosition:Int, value: ByteArray, len: Int): Int
    fun remove(position: Int)
}
