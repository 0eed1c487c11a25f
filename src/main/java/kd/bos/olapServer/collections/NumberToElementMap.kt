/*
 * Caches results of a string-to-value function under an integer key, keeping keys below 256 in a
 * fixed array and larger keys in a hash map.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.tools.Res

class NumberToElementMap<E>(private val mapFunc: (String) -> E) {
    private val switchSize = 256
    private val arrayCache = arrayOfNulls<Any>(switchSize)
    private val mapCache: MutableMap<Int, E> = HashMap()

    /**
     * Only the number decides a cache hit, so a later call with the same number and a different
     * str returns the first value; a null result is not stored and is computed again next time.
     */
    fun map(number: Int, str: String): E {
        if (number < switchSize) {
            var value = arrayCache[number]
            if (value != null) {
                return value as E
            }

            value = mapFunc(str)
            arrayCache[number] = value
            return value
        }

        var value = mapCache[number]

        if (value != null) {
            return value
        }

        value = mapFunc(str)
        mapCache[number] = value

        return value
    }

    /**
     * Lookup only; throws when no earlier map(number, str) stored a value for this number.
     */
    fun map(number: Int): E {
        val value = if (number < switchSize) arrayCache[number] else mapCache[number]
        if (value == null)
            throw Res.getRuntimeException(Res.numberToElementMapException_1, number)
        return value as E
    }

    /**
     * Bypasses both caches.
     */
    fun map(str: String): E {

        return mapFunc(str)
    }
}
