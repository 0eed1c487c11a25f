/*
 * Packs a row of small non-negative integers into an IntArray bit field by building one
 * ZipIntSerializer per slot, in the order the slots are added. The builder keeps a running bit
 * offset, so each new slot starts right after the bits of the previous one. A slot that can hold
 * only one value gets a fixed serializer that uses no bits. getZipIntArraySize then adds up the
 * widths to find how many 32-bit words the packed array needs.
 */
package kd.bos.olapServer.dataEntities

import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.tools.Res

class ZipIntArraySerializerBuilder {

    private val _serializers = mutableListOf<ZipIntSerializer>()
    /**
     * Next free bit position across the whole packed array; only slots with a non-zero width move
     * it forward.
     */
    private var _offset = 0

    private fun addFixedValue(fixedValue: Int) {
        require(fixedValue >= 0)
        this._serializers.add(ZipIntSerializer.createByFix(fixedValue))
    }

    fun addFixedMember(member: Member) {
        this.addFixedValue(member.position)
    }

    fun add(dimension: Dimension) {
        // A dimension with a single member always stores that member's position, so it takes up no
        // bits.
        if (dimension.members.count == 1) {
            this.addFixedMember(dimension.members[0])
        } else {
            val serializer = buildZipIntSerializer(dimension.members.count, this._offset)
            this._serializers.add(serializer)
            this._offset += serializer.bitCount
        }
    }

    fun add(maxValues: IntArray) {
        for (maxValue in maxValues) {
            val result = buildZipIntSerializer(maxValue, this._offset)
            this._serializers.add(result)
            this._offset += result.bitCount
        }
    }

    fun build(): Array<ZipIntSerializer> = this._serializers.toTypedArray()

    companion object {
        fun getZipIntArraySize(serializers: Array<ZipIntSerializer>): Int {
            var result = 0
            for (elem in serializers)
                result += elem.bitCount

            // Ceiling division into 32-bit words; for example, 40 bits gives 39/32+1 = 2 words. If
            // the total is zero, it gives (-1)/32+1 = 1.
            return (result - 1) / 32 + 1
        }

        fun createSerializer(cube: Cube): Array<ZipIntSerializer> {
            val builder = ZipIntArraySerializerBuilder()
            for (dim in cube.dimensions)
                builder.add(dim)

            return builder.build()
        }

        /// 1 ==> 1, 2 ==> 1, 3 ==> 2;
        /// 4 ==> 2,5 ==> 3, 6 ==> 3, 7 ~ 8 ==> 3,
        /// 9~ 16 ==> 4, 17~ 32 ==> 5, 33~ 64 ==> 6
        private fun getNeedBitCount(maxValue: Int): Int {
            // Returns the smallest i in 1..30 with 2^i >= maxValue; for example, maxValue 5
            // reaches 8 at i = 3. A maxValue above 2^30 falls through to the exception.
            var tmp = 1
            for (i in 1..31 - 1) {
                tmp *= 2
                if (tmp >= maxValue)
                    return i
            }

            throw Res.getNotSupportedException(Res.ZipIntSerializerException_1, maxValue)
        }
    }

    private fun buildZipIntSerializer(maxValue: Int, offset: Int): ZipIntSerializer {
        require(maxValue > 0)
        require(offset >= 0)

        // maxValue 1 allows only the value 0, so the slot is fixed and _offset is not moved
        // forward.
        val bitCount = if (maxValue == 1) 0 else getNeedBitCount(maxValue)
        if (bitCount == 0)
            return ZipIntSerializer.createByFix(0)

        val firstDataIndex = offset / 32
        val firstBitOffset = offset % 32
        val serializer: ZipIntSerializer
        // The field crosses a word boundary. For example, with offset 30 and 4 bits, the low 2
        // bits go in word 0, and the high 2 bits go in word 1 with twoShrCount 2 and twoMark 3.
        if (32 - firstBitOffset - bitCount < 0) {
            val twoDataIndex = firstDataIndex + 1
            val twoShrCount = 32 - firstBitOffset
            val twoMark = (-1 shl (bitCount - twoShrCount)).inv()
            serializer = ZipIntSerializer.createByTwo(bitCount, firstDataIndex, firstBitOffset, twoDataIndex, twoShrCount, twoMark)
        } else {
            // Mask of bitCount low one-bits; for example, 3 bits gives 7.
            val firstMark = (-1 shl bitCount).inv()
            serializer = ZipIntSerializer.createByOne(bitCount, firstDataIndex, firstBitOffset, firstMark)
        }

        return serializer
    }
}
