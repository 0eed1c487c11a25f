/*
 * Keeps a hash multimap from object and field ids to values in three memory-mapped stores: an int
 * bucket array, a list of chained entry records, and a heap holding values indexed like the
 * entries. Entries hash by objectId alone, so a bucket chain may mix objects and fields, and
 * lookups filter by matching. A removed slot is marked with objectId -1 and kept on a free list in
 * the metadata, so entry indices stay stable and later adds reuse them. Mutators set a dirty flag,
 * and force uses it to decide whether to flush the stores.
 */
package kd.bos.olapServer.memoryMappedFiles.xObjects

import java.io.Closeable

import kd.bos.olapServer.collections.HashHelpers
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IIterator
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.common.Version
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.dynamicData.Encoding
import kd.bos.olapServer.memoryMappedFiles.dynamicData.HeapByteMetadata
import kd.bos.olapServer.memoryMappedFiles.dynamicData.IEncoding
import kd.bos.olapServer.memoryMappedFiles.dynamicData.IMutableHeapByte
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableCanSetListAny
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableHeapByte

/**
 * ID   = 0
 * 创建  = 1
 * 编辑  = 2
 * 系统保留 = 3~(1<<8)-1
 * 自定义   = (1<<8)~(1<<31)-1
 * 快照     = -1
 * 系统保留 = -2~INT_MIN
 *
 * 每个维度的VirtualXObjects下, 一个对象属性可能有多个值!
 * 现实中可能会有这种需求
 * 我是谁 => "眼镜男"
 * 我是谁 => "大叔"
 */
class XObjectDictionary(
    private val buckets : IMutableArrayInt,
    private val metadata : XObjectEntryMetadata,
    heap : IMutableHeapByte,
    encoding : IEncoding = Encoding()
)
    : Closeable, IDataContainer {

    /**
     * Entry records and value slots share one index, because the value list's int column lives
     * inside each entry record.
     */
    private val entries = MutableListXObjectEntry(metadata)
    private val valueList = MutableCanSetListAny(entries.createListInt(), heap, encoding)


    private var _dirty = false


    private fun initialize() {
        val newSize = HashHelpers.GetPrime(0)
        buckets.resize(newSize)
        // -1 marks an empty bucket, and every chain walk stops on a negative index.
        buckets.fill(-1)
    }

    private fun resize() {
        val currentCount = buckets.length
        // Rebuilds every chain from scratch and pushes each live entry onto the head of its new
        // bucket; freed entries are skipped, so their next fields keep the free-list links intact.
        val newSize = HashHelpers.ExpandPrime(currentCount)
        buckets.resize(newSize)
        buckets.fill(-1)
        val count = entries.count
        for (entryIndex in 0 until count) {
            val entry = entries[entryIndex]
            val objectId = entry.objectId
            if (objectId != -1) {
                // Clearing the sign bit keeps the remainder non-negative for negative ids; e.g. -2
                // becomes 2147483646, which lands in bucket 0 of 7.
                val hash = objectId and 0x7fffffff
                val bucket = hash % newSize
                entries.setEntryNext(entryIndex, buckets[bucket])
                buckets[bucket] = entryIndex
            }
        }
    }

    fun incrementFieldId(count : Int)
        : IntProgression {
        if (count == 0)
            return IntRange.EMPTY
        require(count > 0)
        // Hands out a half-open block; e.g. with lastCustomFieldId 256 and count 2 it returns
        // 256..257 and stores 258.
        val start = metadata.lastCustomFieldId
        val end = start + count
        metadata.lastCustomFieldId = end
        _dirty = true
        return start until end
    }

    fun incrementXObjectId(count : Int)
        : IntProgression {
        if (count == 0)
            return IntRange.EMPTY
        require(count > 0)
        // Uses the same block scheme for object ids, advancing lastObjectId past the returned
        // range.
        val start = metadata.lastObjectId
        val end = start + count
        metadata.lastObjectId = end
        _dirty = true
        return start until end
    }

    fun decrementSpecialId(count : Int)
        : IntProgression {
        if (count == 0)
            return IntRange.EMPTY
        require(count > 0)
        // Counts downward; e.g. with lastSpecialId -5 and count 3 it returns -5, -6, -7 and stores
        // -8.
        val start = metadata.lastSpecialId
        val end = start - count
        metadata.lastSpecialId = end
        _dirty = true
        return start downTo (end + 1)
    }

    /**
     * 请确保该值所属的字段和对象存在
     * 请分别直接调用incrementFieldId和incrementXObjectId来保证原子性
     *
     * 另外, 该函数不做重复值检查!!!
     * 因为它希望实现一个对象属性多个值, 并且该函数也不确保objectId和fieldId的关联性
     */
    fun add(objectId : Int, fieldId : Int, value : Any) {
        var bucketsLength = buckets.length
        if (bucketsLength == 0) {
            initialize()
            bucketsLength = buckets.length
        }
        // A new entry always goes to the head of its objectId's bucket chain.
        var targetBucket = (objectId and 0x7fffffff) % bucketsLength
        // A freed slot is reused first, so the entry count does not grow and no resize is checked
        // on this path.
        if (metadata.freeListHead >= 0) {
            val index = metadata.freeListHead
            metadata.freeListHead = entries[index].next
            entries[index] = XObjectEntry(objectId, fieldId, buckets[targetBucket])
            valueList[index] = value
            buckets[targetBucket] = index
        } else {
            val index = entries.count
            // Expands once the entries reach twice the bucket count; e.g. with 7 buckets the add
            // at index 14 (14 shr 1 = 7) rehashes first, and the target bucket is then recomputed
            // for the new size.
            if (index shr 1 >= buckets.length) {
                resize()
                bucketsLength = buckets.length
                targetBucket = (objectId and 0x7fffffff) % bucketsLength
            }
            val entryIndex = entries.add(
                XObjectEntry(
                    objectId,
                    fieldId,
                    buckets[targetBucket]
                )
            )
            // Must follow entries.add, because the value list writes into the last entry record;
            // the require checks that both landed on the same index.
            val valueIndex = valueList.add(value)
            require(entryIndex == valueIndex)
            buckets[targetBucket] = index
        }
        _dirty = true
    }

    fun update(index : Int, value : Any) {
        // Replaces only the value; the entry keeps its object, field and chain position.
        valueList[index] = value
        _dirty = true
    }

    fun remove(index : Int) {
        // 由于很多有关每个属性的删除都是直接根据entryIndex找到的, 所以不能进行COPY DATA操作
        // 只能标记失效
        val removeEntry = entries[index]
        // Walks the chain from the bucket head and tracks the previous node so the slot can be
        // unlinked. If the index is not on that chain, e.g. an already freed slot, only the dirty
        // flag changes.
        val targetBucket = (removeEntry.objectId and 0x7fffffff) % buckets.length
        var last = -1
        var i = buckets[targetBucket]
        while (i >= 0) {
            if (i == index) {
                if (last < 0) {
                    buckets[targetBucket] = entries[i].next
                } else {
                    entries.setEntryNext(last, entries[i].next)
                }
                // The freed slot drops its value and becomes the new free-list head, linked
                // through next to the old head.
                valueList[index] = null
                entries[i] = XObjectEntry(
                    -1,
                    -1,
                    metadata.freeListHead
                )
                metadata.freeListHead = i
                break
            }
            last = i
            i = entries[i].next
        }
        _dirty = true
    }

    fun createEntryIterator(objectId : Int, fieldId : Int) : IEntryIterator
    = EntryIteratorByObjectIdAndFieldId(objectId, fieldId)

    fun createEntryIterator(objectId : Int) : IEntryIterator
    = EntryIteratorByObjectId(objectId)

    fun createEntryIterator() : IEntryIterator
    = AllFieldValuesEntryIterator()

    /**
     * Visits every slot below the count, freed ones included; those report objectId and fieldId
     * -1.
     */
    fun createValidEntryIterator() : IEntryIterator
    = AllEntryIterator()

    interface IEntryIterator : IIterator {
        val entryIndex : Int
        val objectId : Int
        val fieldId : Int
        val value : Any?
    }

    /**
     * Walks one bucket chain from its head. Hashing uses objectId alone, so subclasses decide
     * which nodes on the chain count as hits.
     */
    private abstract inner class LinkedEntryIterator(
        matchObjectId : Int)
        : IEntryIterator {
        private var index =
            let {
                val bucketsLength = buckets.length
                // An empty table or an objectId of -1 starts at -1, so the first next returns
                // false.
                if (bucketsLength == 0 || matchObjectId == -1)
                    -1
                else {
                    val targetBucket = (matchObjectId and 0x7fffffff) % bucketsLength
                    buckets[targetBucket]
                }
            }
        /**
         * Seeding next with the chain head lets the first call to next land on the head itself;
         * before that call, objectId and fieldId read -1.
         */
        private val entry = XObjectEntry(
            -1,
            -1,
            index
        )

        override val entryIndex : Int
            get() = index

        override val objectId : Int
            get() = entry.objectId

        override val fieldId : Int
            get() = entry.fieldId

        /**
         * Read from the heap on each access, for the current index.
         */
        override val value: Any?
            get() = valueList[index]

        abstract fun match() : Boolean

        override fun next() : Boolean {
            index = entry.next
            while (index >= 0) {
                // Copies the record into the reused entry, whose next field then steers the walk.
                entries.fill(index, entry)
                if (match()) {
                    return true
                }
                index = entry.next
            }
            return false
        }
    }

    private inner class EntryIteratorByObjectId(
        private val matchObjectId : Int)
        : LinkedEntryIterator(matchObjectId) {
        override fun match() : Boolean
        = this.objectId == matchObjectId
    }

    private inner class EntryIteratorByObjectIdAndFieldId(
        private val matchObjectId : Int,
        private val matchFieldId : Int)
        : LinkedEntryIterator(matchObjectId) {
        override fun match() : Boolean
                = this.objectId == matchObjectId
                && this.fieldId == matchFieldId
    }

    private inner class EntryIteratorByObjectIdAndFieldIdAndValue(
        private val matchObjectId : Int,
        private val matchFieldId : Int,
        private val matchValue : Any)
        : LinkedEntryIterator(matchObjectId) {
        override fun match() : Boolean
                = this.objectId == matchObjectId
                && this.fieldId == matchFieldId
                && this.value == matchValue
    }

    private inner class AllFieldValuesEntryIterator
        : IEntryIterator {
        private var index = -1
        private val entry = XObjectEntry(
            -1,
            -1,
            -1
        )
        // The count is captured once, so entries added after creation are not visited.
        private val size = entries.count

        override val entryIndex : Int
            get() = index

        override val objectId : Int
            get() = entry.objectId

        override val fieldId : Int
            get() = entry.fieldId

        override val value: Any?
            get() = valueList[index]

        override fun next() : Boolean {
            ++index
            while (index < size) {
                entries.fill(index, entry)
                // Skips slots with a negative objectId, which covers freed slots marked -1.
                if (entry.objectId >= 0) {
                    return true
                }
                ++index
            }
            return false
        }
    }

    private inner class AllEntryIterator
        : IEntryIterator {
        private var index = -1
        private val entry = XObjectEntry(
            -1,
            -1,
            -1
        )
        private val size = entries.count

        override val entryIndex : Int
            get() = index

        override val objectId : Int
            get() = entry.objectId

        override val fieldId : Int
            get() = entry.fieldId

        override val value: Any?
            get() = valueList[index]

        override fun next() : Boolean {
            ++index
            return if (index < size) {
                entries.fill(index, entry)
                if (entry.objectId == -1)
                    true
                else
                    true
            } else
                false
        }
    }

    // region Metadata
    var metadataVersion : Version
        get() = metadata.metadataVersion
        set(value) {
            metadata.metadataVersion = value
        }

    val changeVersion : Long
        get() = metadata.version
    // endregion

    override fun force() {
        // Runs only after a mutation since the last flush. It increments the stored version when
        // entries.dirty is false, then forces each store that implements IDataContainer.
        if (_dirty) {
            if (!entries.dirty) {
                metadata.version = metadata.version + 1
            }
            if (buckets is IDataContainer) {
                buckets.force()
            }
            if (entries is IDataContainer) {
                entries.force()
            }
            if (valueList is IDataContainer) {
                valueList.force()
            }
            _dirty = false
        }
    }

    override fun close() {
        // Closes each of the three stores that implements Closeable, in bucket, entry, value
        // order.
        if (buckets is Closeable) {
            buckets.close()
        }
        if (entries is Closeable) {
            entries.close()
        }
        if (valueList is Closeable) {
            valueList.close()
        }
    }

    companion object {
        fun open(provider : IByteBufferProvider, isReadonly : Boolean) : XObjectDictionary
        {
            // Every resource opened so far is recorded in list, so a failure at any step closes
            // them all before rethrowing.
            val list = arrayListOf<AutoCloseable>()
            val resources = ManagedResourceList(list)
            try {
                // Entries, buckets and heap each get their own file from the provider (cube.metaE,
                // cube.metaB, cube.metaH), and each file is wrapped by its metadata before the
                // store built on it.
                val entriesResource = resources.put(provider.getOrCreate("cube.metaE", isReadonly))
                val entriesMetadata = resources.put(XObjectEntryMetadata(entriesResource))
                val bucketsResource = resources.put(provider.getOrCreate("cube.metaB", isReadonly))
                val bucketsMetadata = resources.put(ArrayMetadata(bucketsResource))
                val buckets = resources.put(MutableArrayInt(bucketsMetadata))
                val heapResource = resources.put(provider.getOrCreate("cube.metaH", isReadonly))
                val heapMetadata = resources.put(HeapByteMetadata(heapResource))
                val heap = resources.put(MutableHeapByte(heapMetadata))
                return resources.put(XObjectDictionary(buckets, entriesMetadata, heap))
            } catch (ex : Exception) {
                list.forEach { it.close() }
                throw ex
            }
        }
    }
}
