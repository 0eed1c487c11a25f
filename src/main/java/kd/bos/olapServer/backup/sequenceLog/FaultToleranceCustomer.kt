/*
 * Delivers elements to customer in ascending id order, holding out-of-order ones in maxSize slots
 * where slot i holds id nextId + 1 + i. Ids below nextId pass straight through. When nextId
 * arrives, it and the held run after it are delivered. An id too far ahead first drains that run;
 * if still out of reach, all held items are flushed and nextId jumps past it.
 */
package kd.bos.olapServer.backup.sequenceLog

internal class FaultToleranceCustomer<T>(
    maxSize: Int,
    private var nextId: Long,
    private val customer: (Long, T) -> Unit
) {
    private val _candidateArray = arrayOfNulls<Pair<Long, T>>(maxSize)
    private var realCount = 0

    fun deal(id: Long, elem: T) {
        if (id < nextId)
            return customer(id, elem)

        if (nextId == id) {
            customer(id, elem)
            if (realCount > 0)
                customCandidateQueue()
            else
                ++nextId
        } else {
            // Example: with nextId 10, id 12 goes to slot 1; when 10 arrives, slot 0 is empty, so
            // nextId becomes 11 and 12 moves to slot 0.
            val index = id - nextId - 1
            if (index >= _candidateArray.size) {
                customCandidateQueue()
                if (id == nextId) {
                    customer(id, elem)
                    ++nextId
                    return
                }
                val newIndex = id - nextId - 1
                if (newIndex >= _candidateArray.size) {
                    flush()
                    customer(id, elem)
                    nextId = id + 1
                    return
                } else
                    _candidateArray[newIndex.toInt()] = id to elem
                ++realCount
            } else {
                _candidateArray[index.toInt()] = id to elem
                ++realCount
            }
        }
    }

    fun flush() {
        var lastIndex = -1
        for ((index, value) in _candidateArray.withIndex()) {
            if (value != null) {
                customer(value.first, value.second)
                _candidateArray[index] = null
                lastIndex = index
            }
        }
        // The last held slot k had id nextId + 1 + k, so the next expected id follows it.
        nextId += lastIndex + 2
        realCount = 0
    }

    private fun customCandidateQueue() {
        var index = 0
        ++nextId
        while (index < _candidateArray.size) {
            // Stops at the first gap, leaving index on the empty slot.
            val value = _candidateArray[index] ?: break
            customer(value.first, value.second)
            _candidateArray[index] = null
            ++nextId
            --realCount
            ++index
        }
        // 剩余候选项前移，跳过中断处的空位
        if (realCount > 0 && ++index < _candidateArray.size) {
            var offset = 0
            for (i in index until _candidateArray.size) {
                _candidateArray[offset++] = _candidateArray[i]
                _candidateArray[i] = null
            }
        }
    }
}
