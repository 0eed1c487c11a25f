/*
 * Describes one fixed-size header field by offset and size. add builds the next field directly
 * after it and links back to it; the size must be positive.
 */
package kd.bos.olapServer.memoryMappedFiles

class FileHeadField constructor(val offset: Long, val size: Int, val pre: FileHeadField?) {

    val end: Long
        get() = offset + size

    fun add(size: Int): FileHeadField {
        require(size > 0)
        val newItem=FileHeadField(this.end, size, this)
        return newItem
    }
}
