package kd.bos.olapServer.collections

/**
 * Back-off for retry loops after failed compare-and-swap rounds: the first rounds busy-spin a
 * growing number of times, later rounds give the processor away by yielding or sleeping.
 */
class SpinWait {
    private var _count = 0

    fun spinOnce() {
        // Rounds 0 to 9 spin; round 9 spins 4 shl 9 = 2048 times.
        if (_count < YIELD_THRESHOLD) {
            // Spins 4, 8, 16 ... times, doubling with each round.
            for (i in 0 until (4 shl _count)) Thread.onSpinWait()
        } else {
            val n = _count - YIELD_THRESHOLD
            when {
                // After the spin phase, every 20th round sleeps 1 ms, every other 5th round sleeps
                // 0, and the rest yield.
                n % SLEEP_1_EVERY == SLEEP_1_EVERY - 1 -> Thread.sleep(1)
                n % SLEEP_0_EVERY == SLEEP_0_EVERY - 1 -> Thread.sleep(0)
                else -> Thread.yield()
            }
        }
        // Wraps back to the yield phase rather than overflowing.
        _count = if (_count == Int.MAX_VALUE) YIELD_THRESHOLD else _count + 1
    }

    companion object {
        private const val YIELD_THRESHOLD = 10
        private const val SLEEP_0_EVERY = 5
        private const val SLEEP_1_EVERY = 20
    }
}
