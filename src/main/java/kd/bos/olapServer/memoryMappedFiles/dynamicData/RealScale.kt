/*
 * Counts how many of the last scale digits of an unscaled long are significant, reading value as a
 * number with scale implied decimal places. getLen dispatches on scale to one helper per scale
 * from 1 to 15. Each helper tests value against growing powers of ten and returns scale minus the
 * trailing zeros found, never below 0. For example 1230 at scale 3 stands for 1.230 and gives 2.
 * Only whether a remainder is zero matters, so a negative value gives the same result as the
 * positive value with the same digits.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

object RealScale {

    /**
     * Scale 0 has no decimal places and returns 0; a scale outside 0 to 15, negative included,
     * throws RuntimeException. A zero value returns 0 at every scale since every remainder is
     * zero.
     */
    fun getLen(value: Long, scale: Int): Int {
        return when(scale) {
            0->0
            1->getLenAs1Scale(value)
            2->getLenAs2Scale(value)
            3->getLenAs3Scale(value)
            4->getLenAs4Scale(value)
            5->getLenAs5Scale(value)
            6->getLenAs6Scale(value)
            7->getLenAs7Scale(value)
            8->getLenAs8Scale(value)
            9->getLenAs9Scale(value)
            10->getLenAs10Scale(value)
            11->getLenAs11Scale(value)
            12->getLenAs12Scale(value)
            13->getLenAs13Scale(value)
            14->getLenAs14Scale(value)
            15->getLenAs15Scale(value)
            else -> throw RuntimeException()
        }
    }

    /**
     * 5 at scale 1 (0.5) gives 1; 20 (2.0) gives 0.
     */
    private fun getLenAs1Scale(value: Long): Int {
        return if (value % 10 != 0L) 1
        else 0
    }

    /**
     * 125 (1.25) gives 2, 130 (1.30) gives 1, 300 gives 0.
     */
    private fun getLenAs2Scale(value: Long): Int {
        return if (value % 10 != 0L) 2
        else if (value % 100 != 0L) 1
        else 0
    }

    /**
     * 1005 (1.005) gives 3, 1050 gives 2, 1500 gives 1.
     */
    private fun getLenAs3Scale(value: Long): Int {
        return if (value % 10 != 0L) 3
        else if (value % 100 != 0L) 2
        else if (value % 1000 != 0L) 1
        else 0
    }

    /**
     * 12340 at scale 4 (1.2340) ends in one zero, so it gives 3.
     */
    private fun getLenAs4Scale(value: Long): Int {
        return if (value % 10 != 0L) 4
        else if (value % 100 != 0L) 3
        else if (value % 1000 != 0L) 2
        else if (value % 10000 != 0L) 1
        else 0
    }

    /**
     * 100000 is a multiple of 10^5 and gives 0; 100010 gives 4.
     */
    private fun getLenAs5Scale(value: Long): Int {
        return if (value % 10 != 0L) 5
        else if (value % 100 != 0L) 4
        else if (value % 1000 != 0L) 3
        else if (value % 10000 != 0L) 2
        else if (value % 100000 != 0L) 1
        else 0
    }

    /**
     * Public, unlike the other helpers, so it can be called directly for scale 6; 1500000
     * (1.500000) gives 1.
     */
    fun getLenAs6Scale(value: Long): Int {
        return if (value % 10 != 0L) 6
        else if (value % 100 != 0L) 5
        else if (value % 1000 != 0L) 4
        else if (value % 10000 != 0L) 3
        else if (value % 100000 != 0L) 2
        else if (value % 1000000 != 0L) 1
        else 0
    }

    /**
     * The checks stop at 10^7, so seven or more trailing zeros all give 0.
     */
    private fun getLenAs7Scale(value: Long): Int {
        return if (value % 10 != 0L) 7
        else if (value % 100 != 0L) 6
        else if (value % 1000 != 0L) 5
        else if (value % 10000 != 0L) 4
        else if (value % 100000 != 0L) 3
        else if (value % 1000000 != 0L) 2
        else if (value % 10000000 != 0L) 1
        else 0
    }

    /**
     * 123000000 (1.23000000) has six trailing zeros and gives 2.
     */
    private fun getLenAs8Scale(value: Long): Int {
        return if (value % 10 != 0L) 8
        else if (value % 100 != 0L) 7
        else if (value % 1000 != 0L) 6
        else if (value % 10000 != 0L) 5
        else if (value % 100000 != 0L) 4
        else if (value % 1000000 != 0L) 3
        else if (value % 10000000 != 0L) 2
        else if (value % 100000000 != 0L) 1
        else 0
    }

    /**
     * 1000000001 gives 9 since its last digit is nonzero.
     */
    private fun getLenAs9Scale(value: Long): Int {
        return if (value % 10 != 0L) 9
        else if (value % 100 != 0L) 8
        else if (value % 1000 != 0L) 7
        else if (value % 10000 != 0L) 6
        else if (value % 100000 != 0L) 5
        else if (value % 1000000 != 0L) 4
        else if (value % 10000000 != 0L) 3
        else if (value % 100000000 != 0L) 2
        else if (value % 1000000000 != 0L) 1
        else 0
    }

    /**
     * Divisors from 10^10 up exceed Int range and are written as Long literals.
     */
    private fun getLenAs10Scale(value: Long): Int {
        return if (value % 10 != 0L) 10
        else if (value % 100 != 0L) 9
        else if (value % 1000 != 0L) 8
        else if (value % 10000 != 0L) 7
        else if (value % 100000 != 0L) 6
        else if (value % 1000000 != 0L) 5
        else if (value % 10000000 != 0L) 4
        else if (value % 100000000 != 0L) 3
        else if (value % 1000000000 != 0L) 2
        else if (value % 10000000000L != 0L) 1
        else 0
    }

    /**
     * 5 * 10^10 gives 1 at scale 11, being divisible by 10^10 but not 10^11.
     */
    private fun getLenAs11Scale(value: Long): Int {
        return if (value % 10 != 0L) 11
        else if (value % 100 != 0L) 10
        else if (value % 1000 != 0L) 9
        else if (value % 10000 != 0L) 8
        else if (value % 100000 != 0L) 7
        else if (value % 1000000 != 0L) 6
        else if (value % 10000000 != 0L) 5
        else if (value % 100000000 != 0L) 4
        else if (value % 1000000000 != 0L) 3
        else if (value % 10000000000L != 0L) 2
        else if (value % 100000000000L != 0L) 1
        else 0
    }

    /**
     * A value of 10^12 stands for 1.000000000000 and gives 0.
     */
    private fun getLenAs12Scale(value: Long): Int {
        return if (value % 10 != 0L) 12
        else if (value % 100 != 0L) 11
        else if (value % 1000 != 0L) 10
        else if (value % 10000 != 0L) 9
        else if (value % 100000 != 0L) 8
        else if (value % 1000000 != 0L) 7
        else if (value % 10000000 != 0L) 6
        else if (value % 100000000 != 0L) 5
        else if (value % 1000000000 != 0L) 4
        else if (value % 10000000000L != 0L) 3
        else if (value % 100000000000L != 0L) 2
        else if (value % 1000000000000L != 0L) 1
        else 0
    }

    /**
     * Each extra scale adds one more power-of-ten test ahead of the final 0.
     */
    private fun getLenAs13Scale(value: Long): Int {
        return if (value % 10 != 0L) 13
        else if (value % 100 != 0L) 12
        else if (value % 1000 != 0L) 11
        else if (value % 10000 != 0L) 10
        else if (value % 100000 != 0L) 9
        else if (value % 1000000 != 0L) 8
        else if (value % 10000000 != 0L) 7
        else if (value % 100000000 != 0L) 6
        else if (value % 1000000000 != 0L) 5
        else if (value % 10000000000L != 0L) 4
        else if (value % 100000000000L != 0L) 3
        else if (value % 1000000000000L != 0L) 2
        else if (value % 10000000000000L != 0L) 1
        else 0
    }

    /**
     * 7 * 10^13 gives 1; 7 * 10^14 gives 0.
     */
    private fun getLenAs14Scale(value: Long): Int {
        return if (value % 10 != 0L) 14
        else if (value % 100 != 0L) 13
        else if (value % 1000 != 0L) 12
        else if (value % 10000 != 0L) 11
        else if (value % 100000 != 0L) 10
        else if (value % 1000000 != 0L) 9
        else if (value % 10000000 != 0L) 8
        else if (value % 100000000 != 0L) 7
        else if (value % 1000000000 != 0L) 6
        else if (value % 10000000000L != 0L) 5
        else if (value % 100000000000L != 0L) 4
        else if (value % 1000000000000L != 0L) 3
        else if (value % 10000000000000L != 0L) 2
        else if (value % 100000000000000L != 0L) 1
        else 0
    }

    /**
     * The last divisor is 10^15, matching the largest scale getLen accepts; 10^15 + 10^14 gives 1.
     */
    private fun getLenAs15Scale(value: Long): Int {
        return if (value % 10 != 0L) 15
        else if (value % 100 != 0L) 14
        else if (value % 1000 != 0L) 13
        else if (value % 10000 != 0L) 12
        else if (value % 100000 != 0L) 11
        else if (value % 1000000 != 0L) 10
        else if (value % 10000000 != 0L) 9
        else if (value % 100000000 != 0L) 8
        else if (value % 1000000000 != 0L) 7
        else if (value % 10000000000L != 0L) 6
        else if (value % 100000000000L != 0L) 5
        else if (value % 1000000000000L != 0L) 4
        else if (value % 10000000000000L != 0L) 3
        else if (value % 100000000000000L != 0L) 2
        else if (value % 1000000000000000L != 0L) 1
        else 0
    }
}
