package kd.bos.olapServer.dataEntities

/**
 * 不定长数组的一个区段
 * @param start 区段起始的索引
 * @param length 区段长度
 * @param elementByteSize 区段中每个元素的数据长度
 * @param position 区段数据的起始位置, 定位在所在文件的位置
 */
open class DynamicSizeRange(val start: Int, length: Int, val elementByteSize: Int, val position: Long) {
    val end: Int

    /** 区段长度 */
    val length: Int get() = end - start

    init {
        require(start >= 0)
        require(length > 0)
        require(elementByteSize > 0)
        require(position >= 0)
        // An overflowing end is clamped, e.g. start 10 with length Int.MAX_VALUE gives end
        // Int.MAX_VALUE, so the last range is open-ended.
        end = if (length == Int.MAX_VALUE || start + length < 0) Int.MAX_VALUE else (start + length)
    }

    /**
     * [start]<=[index]<[end]
     */
    fun include(index: Int) = index < end && start <= index
    /**
     * Example: start 4, elementByteSize 3, position 100 puts index 6 at 100 + 2*3 = 106.
     */
    fun getElementPosition(index: Int) = position + (index - start).toLong() * elementByteSize
}
