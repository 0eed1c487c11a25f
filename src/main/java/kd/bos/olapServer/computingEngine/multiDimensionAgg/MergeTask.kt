/*
 * Combines dictionaries that are submitted one by one into a single dictionary, adding entries
 * through the given add-or-update strategy. Each submit takes every dictionary queued so far,
 * merges them into the new one and queues the result. Reading result drains and merges the queue
 * once and sets _state to 1, after which submit and result both fail their require check. Every
 * merge folds the smaller dictionary into the larger one and changes the larger one in place.
 */
package kd.bos.olapServer.computingEngine.multiDimensionAgg

import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olapServer.collections.IAddOrUpdateStrategy
import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.common.CancellableToken

internal class MergeTask<K, E> (private val strategy: IAddOrUpdateStrategy<E>){
    private val _items = ConcurrentLinkedQueue<IMutableDictionary<K, E>>()
    private var _state = 0

    fun submit(result: IMutableDictionary<K, E>?) {
        require(_state == 0)
        // Null or empty results add nothing, so they are dropped without touching the queue.
        if (result == null || result.count == 0) {
            return
        }
        var a: IMutableDictionary<K, E> = result
        var b = _items.poll()
        while (b != null) {
            a = merge(a, b)
            b = _items.poll()
        }
        _items.add(a)
    }

    private fun merge(a: IMutableDictionary<K, E>, b: IMutableDictionary<K, E>): IMutableDictionary<K, E> {
        val big: IMutableDictionary<K, E>
        val small: IMutableDictionary<K, E>
        val continueToken = CancellableToken.getContinueToken()
        // With counts 3 and 5, the 3 entries go into the 5-entry dictionary; on equal counts b
        // receives a's entries.
        if (a.count > b.count) {
            big = a
            small = b
        } else {
            big = b
            small = a
        }
         small.forEach{
            val k = it.key
            val sv = it.value
             // Once cancelled, remaining entries are skipped and big comes back only partly
             // merged.
             if( continueToken.canContinue() ) {
                 big.addOrUpdate(k, sv, strategy)
             }
        }
        return big
    }

    val result: IMutableDictionary<K, E>?
        get() {
            require(_state == 0)
            _state = 1
            var result = _items.poll()
            if (result != null) {
                var b = _items.poll()
                while (b != null) {
                    result = merge(result!!, b)
                    b = _items.poll()
                }
            }

            return result
        }
}
