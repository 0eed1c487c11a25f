/*
 * Reads and writes one integer at a fixed bit position inside a packed IntArray. A serializer has
 * one of three shapes: fixed, with zero width and a constant value; one-word, with the bits inside
 * a single element; and two-word, with the low bits at the top of one element and the high bits at
 * the bottom of the next. A twoDataIndex of -1 marks the single-word shapes.
 */
package kd.bos.olapServer.dataEntities

class ZipIntSerializer private constructor(
        val bitCount: Int,
        private val fixedValue: Int,
        private val firstDataIndex: Int,
        private val firstBitOffset: Int,
        private val firstMark: Int,
        private val twoDataIndex: Int,
        private val twoShrCount: Int,
        private val twoMark: Int) {

    /**
     * The low part is ORed into the existing word, so the slot's bits must be zero before
     * encoding.
     */
    fun encode(data: IntArray, value: Int) {
        if (this.bitCount == 0) {
            // A fixed slot accepts only its own constant and writes nothing.
            require(value == fixedValue)

            //  直接忽略
            return
        }

        data[firstDataIndex] = (value shl firstBitOffset) or data[firstDataIndex]
        if (twoDataIndex >= 0)
            data[twoDataIndex] = value shr twoShrCount
    }

    /**
     * For a split field, ushr takes the low part without sign fill, and the masked high part is
     * shifted up by twoShrCount. For example, with offset 30 and width 4, word0 bits 30..31 become
     * bits 0..1, and word1 bits 0..1 become bits 2..3.
     */
    fun decode(data: IntArray): Int = when {
        bitCount == 0 -> this.fixedValue
        twoDataIndex < 0 -> (data[firstDataIndex] shr firstBitOffset) and firstMark
        else ->data[firstDataIndex].ushr(firstBitOffset)  or ((data[twoDataIndex] and twoMark) shl twoShrCount)
    }

    companion object {
        /**
         * fixedValue -1 and twoDataIndex -1 mark the field as non-fixed and contained in a single
         * word.
         */
        fun createByOne(bitCount: Int, firstDataIndex: Int, firstBitOffset: Int, firstMark: Int): ZipIntSerializer
                = ZipIntSerializer(bitCount, -1, firstDataIndex, firstBitOffset, firstMark, -1, 0, 0)

        fun createByTwo(bitCount: Int, firstDataIndex: Int, firstBitOffset: Int, twoDataIndex: Int, twoShrCount: Int, twoMark: Int): ZipIntSerializer
                = ZipIntSerializer(bitCount, -1, firstDataIndex, firstBitOffset, 0, twoDataIndex, twoShrCount, twoMark)

        /**
         * Zero width and index -1 make both encode and decode skip the data array.
         */
        fun createByFix(fixedValue: Int): ZipIntSerializer
                = ZipIntSerializer(0, fixedValue, -1, 0, 0, -1, 0, 0)
    }
}
