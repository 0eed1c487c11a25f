/*
 * Distributes items across a fixed array of containers, each holding one lazily created list, so
 * many threads can append at once. Each Writer buffers items per container index chosen by
 * saveToFunc and hands a full buffer to that container. A container appends directly when its flag
 * is free; otherwise it queues the buffer for the next holder. After the writers have flushed,
 * flush drains leftover queues, the getCreatedList methods read the lists, and close closes the
 * Closeable ones.
 */
package kd.bos.olapServer.storages.tempStorages

import java.io.Closeable
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.NotSupportedException

class ConcurrentMutableList<TList:IMutableList<E>,E:Any>(containerSize: Int, listCreator:()->TList, private val saveToFunc:IGetIndexFunction<E>):Closeable {
    private val _containers=Array<ContainerUnit>(containerSize,{ContainerUnit(listCreator)})

    /**
     * Claims container indexes from the caller's counter and skips containers whose list was never
     * created, so readers sharing one counter get different lists; returns null once the indexes
     * run out.
     */
    fun getCreatedList(index:AtomicInteger):TList?{
        var i=index.getAndIncrement()
        while (i in _containers.indices){
            val result=_containers[i].getCreatedList()
            if(result!=null){
                return result
            }
            i=index.getAndIncrement()
        }
        return null
    }
    /**
     * Returns a snapshot of (container index, list) pairs, covering only containers that have a
     * list at call time.
     */
    fun getCreatedListIterator():Iterable<Pair<Int,TList>>{
        val result= ArrayList<Pair<Int,TList>>()
        val length=_containers.size
        for(i in 0 until length){
            val list=_containers[i].getCreatedList()
            if(list!=null) {
                result.add(Pair<Int,TList>(i, list))
            }
        }
        return result
    }

    fun createWriter(): Writer {
        return Writer()
    }

    inner class Writer{
        /**
         * One plain, unsynchronized buffer per container.
         */
        private val _buffer=Array<MutableList<E>>(_containers.size,{ArrayList<E>()})
        fun add(item: E) {
            // saveToFunc must return an index in 0 until the container count, or the array access
            // throws.
            val containerIndex=saveToFunc.invoke(item)
            var buffer=_buffer[containerIndex]
            // A buffer is handed over once it holds 128 items, before the 129th is added.
            if(buffer.size>= Default_Buffer_Size) {
                buffer=flush(containerIndex)
            }
            buffer.add(item)
        }
        /**
         * Items still buffered are in no list until this runs.
         */
        fun flush(){
            val length=_buffer.size
            for (i in 0 until length) {
                flush(i)
            }
        }
        private fun flush(containerIndex: Int):MutableList<E>{
            val currentBuffer=_buffer[containerIndex]
            val result=if(currentBuffer.size>0) {
                // A null result means the items were queued in the container, so the buffer cannot be reused.
                val buffer2=_containers[containerIndex].addItems(currentBuffer)
                if(buffer2==null) {
                    val result=ArrayList<E>()
                    _buffer[containerIndex] = result
                    result
                }else {
                    // The container returned the same buffer after copying its items, so it is
                    // cleared and reused.
                    buffer2.clear()
                    buffer2
                }
            }else{
                // An empty buffer is returned unchanged.
                currentBuffer
            }
            return result
        }
    }

    private inner class ContainerUnit(private var listCreator:()->TList):Closeable{
        /**
         * Works as a try-lock: only the thread that flips it from false to true may touch the
         * list, and the others queue instead of waiting.
         */
        private val _lock= AtomicBoolean()
        /**
         * Buffers handed over while the flag was held; the next holder drains them.
         */
        private val _queue= ConcurrentLinkedQueue<Iterable<E>>()
        @Volatile
        private var _list:TList?=null
        private fun getOrCreateList():IMutableList<E>{
            var result=_list
            if(result==null){
                result=listCreator.invoke()
                // The creator is replaced after one use; since getOrCreateList runs only while the
                // flag is held, the list is created once.
                listCreator=::nullListCreator
                _list=result
            }
            return result
        }
        fun getCreatedList():TList?{
            return _list
        }
        fun <T:Iterable<E>> addItems(items:T):T?{
            if(_lock.compareAndSet(false,true)){
                try {
                    val list=getOrCreateList()
                    // Draining before and after adding picks up buffers queued while this thread
                    // holds the flag; a buffer queued after the final drain stays queued until a
                    // later addItems or flush.
                    flushCore(list)
                    for (item in items) {
                        list.add(item)
                    }
                    flushCore(list)
                    return items
                }finally {
                    _lock.set(false)
                }
            }else{
                // The buffer is kept by reference in the queue, so null tells the writer not to
                // reuse it.
                _queue.offer(items)
                return null
            }
        }

        private fun flushCore(list: IMutableList<E>) {
            var otherItems=_queue.poll()
            while (otherItems!=null) {
                for(item in otherItems!!) {
                    list.add(item)
                }
                otherItems=_queue.poll()
            }
        }

        fun flush(){
            if(_queue.isNotEmpty()){
                val tryLock=_lock.compareAndSet(false,true);
                // Expects no other thread to hold the flag; a concurrent addItems makes require
                // throw IllegalArgumentException.
                require(tryLock)
                try {
                    flushCore(getOrCreateList())
                }finally {
                    _lock.set(false)
                }
            }
        }

        /**
         * Only a created list that implements Closeable is closed.
         */
        override fun close() {
            (_list as? Closeable)?.close()
        }

        fun nullListCreator():TList{
            throw NotSupportedException()
        }
    }

    /**
     * Drains every container's queue; call it after the writers have flushed and stopped.
     */
    fun flush(){
        for(container in _containers){
            container.flush()
        }
    }

    override fun close() {
        for(container in _containers){
            container.close()
        }
    }

    companion object {
        private const val Default_Buffer_Size = 128;
    }
}
