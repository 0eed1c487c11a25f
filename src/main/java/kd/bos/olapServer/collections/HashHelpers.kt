package kd.bos.olapServer.collections

object HashHelpers
{
    // Table of prime numbers to use as hash table sizes.
    // GetPrime picks the smallest prime in this array that is not less than the requested size.
    val primes  = arrayOf(
        7, 163, 14591, 75431, 324449, 1395263,
                4999559, 9999161, 19998337, 39996683, 79993367, 159986773, 319973567, 639947149, 1279894313, 2085579079
    )

    const val MaxPrimeArrayLength = 0x7FEFFFFD

    const  val HashPrime = 101

    fun ExpandPrime(oldSize: Int): Int
    {
        // Doubling can overflow Int for oldSize above about 1.07 billion and wrap negative;
        // GetPrime then rejects the negative value.
        val newSize = 2 * oldSize

        // Allow the hashtables to grow to maximum possible size (~2G elements) before encountering capacity overflow.
        if (newSize > MaxPrimeArrayLength && MaxPrimeArrayLength > oldSize) {
            return MaxPrimeArrayLength
        }

        return GetPrime(newSize)
    }

    // Returns size of hashtable to grow to.
    fun GetPrime(min: Int): Int
    {
        // Negative sizes are rejected; zero returns the first table prime, 7.
        require(min >= 0)

        for (i in primes.indices) {
            val prime = primes[i]
            if (prime >= min) return prime
        }

        // Outside of our predefined table. Compute the hard way.
        for (i in (min or 1) until Int.MAX_VALUE step 2) {
            if (IsPrime(i) && (i - 1) % HashPrime != 0)
                return i
        }
        // Reached only when no candidate below Int.MAX_VALUE qualifies, so the requested size is
        // returned unchanged.
        return min
    }

    fun IsPrime(candidate: Int): Boolean
    {
        // Trial division by odd divisors up to the square root; for example 9 has limit 3 and
        // fails on 3.
        if (candidate and 1 != 0)
        {
            val limit = Math.sqrt(candidate.toDouble()).toInt()
            var divisor = 3
            while (divisor <= limit)
            {
                if (candidate % divisor == 0) return false
                divisor += 2
            }
            return true
        }
        // Even numbers are prime only when equal to 2; 0 and 1 are odd-checked or even and return
        // false or true respectively by this path.
        return candidate == 2
    }
}
