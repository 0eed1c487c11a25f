/*
 * Passes items from writers to readers in batches through a blocking queue of at most 1024
 * batches. Each writer fills its own array from createArray, with sizes growing up to batchSize,
 * and enqueues it when full; end flushes the rest. Writers are counted, and the last call to end
 * enqueues a zero-size batch that readers treat as the end. The state of each QueueWriter and
 * QueueReader is unsynchronized.
 */
package kd.bos.olapServer.computingEngine.batchTasks

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * 批处理队列，允许多个写入者 [QueueWriter] 分批写入队列，也允许多个读取者 [QueueReader] 从队列中取数。
 *
 */
abstract class BatchQueue<E>(private val batchSize: Int = 1024) {
    inner class QueueWriter {

        fun put(item: E) {
            var array = _array
            if (array == null) {
                array = reCreate()
            }
            array[_size++] = item
            // A full array is handed off at once, and putToQueue blocks while the queue already
            // holds 1024 batches.
            if (_size == array.size) {
                putToQueue()
            }
        }

        private fun reCreate(): Array<E> {

            var batchSize = _currentBatchSize
            // Sizes double from 2, so the first array holds 4 items, then 8 and so on; with the
            // default of 1024, the ninth and every later array holds 1024.
            if (batchSize < this@BatchQueue.batchSize) {
                batchSize = batchSize * 2
                if (batchSize > this@BatchQueue.batchSize) {
                    batchSize = this@BatchQueue.batchSize
                }
                _currentBatchSize = batchSize
            }

            val array = createArray(batchSize)
            require(array.isNotEmpty())
            _size = 0
            _array = array
            return array
        }

        private var _array: Array<E>? = null
        private var _size = 0
        private var _currentBatchSize = 2

        fun end() {
            if (_size > 0) {
                putToQueue()
            }
            // 最后一个写入者结束时，放入一个空批次作为结束标记
            if (_writerCount.decrementAndGet() == 0) {
                _size = 0
                val array = (_array ?: createArray(0))
                val ba = BatchArray(array, _size)
                _queue.put(ba)
            }
        }

        private fun putToQueue() {
            val array = _array
            if (array != null) {

                val ba = BatchArray(array, _size)

                _queue.put(ba)
                _array = null
                _size = 0
            }
        }
    }

    inner class QueueReader {

        fun tryTake(): E? {
            val array = (_array ?: getArray()) ?: return null
            val result = array[_index++]
            // Once its last item is taken, the array is dropped so that the next call takes a new
            // batch.
            if (_size == _index) {
                _array = null
            }
            return result
        }

        private fun getArray(): Array<E>? {

            // Blocks until some writer has enqueued a batch.
            val ba = _queue.take()

            val array = ba.items
            _array = array
            _size = ba.size
            _index = 0

            if (_size == 0) {

                // 结束标记放回队列，让其他读取者也能读到
                _queue.put(ba)

                return null
            }


            return array
        }

        private var _array: Array<E>? = null
        private var _size = 0
        private var _index = 0

    }

    private val _queue = ArrayBlockingQueue<BatchArray<E>>(1024, false)
    private val _writerCount = AtomicInteger()

    class BatchArray<E>(val items: Array<E>, val size: Int)

    fun createWriter(): QueueWriter {
        _writerCount.incrementAndGet()
        return QueueWriter()
    }

    fun createReader(): QueueReader {
        return QueueReader()
    }

    abstract fun createArray(size: Int): Array<E>

}
