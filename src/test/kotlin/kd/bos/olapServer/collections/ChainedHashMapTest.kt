/*
 * Checks the chained hash structures that keep buckets and entries in memory-mapped resources. A
 * long set and two dictionaries are each filled and then queried. getOrAdd and addOrUpdate share
 * one result code: the existing index, -(newIndex + 1) for a key just added, or Int.MIN_VALUE when
 * the strategy refuses to add. The set is written, forced, closed and opened again from the same
 * directory by a new provider. It is also rebuilt from a resource pool, where a reused item must
 * start empty. The dictionaries pair a key map with a list of decimal values, so a key's index is
 * also its value slot.
 */
package kd.bos.olapServer.collections

import java.io.File
import java.nio.file.Files
import java.util.UUID

import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.LongConverter
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.MutableListDecimal
import kd.bos.olapServer.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer.memoryMappedFiles.MutableListLongEntry
import kd.bos.olapServer.memoryMappedFiles.MutableListUUID
import kd.bos.olapServer.memoryMappedFiles.MutableSetT
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import org.decimal4j.immutable.Decimal6f
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The chained hash maps over mapped buckets and entries (as CubeDataStorage and
 * DistinctQueryReader build them): getOrAdd answers index / -(newIndex + 1) / Int.MIN_VALUE.
 */
class ChainedHashMapTest {
    /**
     * JUnit makes a new instance for each test by default, so each test gets its own temporary
     * directory, and cleanUp removes it afterwards.
     */
    private val dir: File = Files.createTempDirectory("hash").toFile()

    @AfterEach
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Both resources come from the given provider under fixed names, so a second
     * DefaultByteBufferProvider on the same directory reopens exactly the files an earlier set
     * wrote.
     */
    private fun longSet(provider: IByteBufferProvider) = MutableSetT(
        MutableArrayInt(ArrayMetadata(provider.getOrCreate("buckets.dat", false))),
        MutableListLongEntry(ListMetadata(provider.getOrCreate("entries.dat", false))))

    private val refuse = object : IAddOrUpdateStrategy<Decimal6f> {
        override fun canAdd() = false
        override fun modifiedValue(current: Decimal6f, newValue: Decimal6f) = newValue
    }

    /**
     * Merges into an existing value by addition, e.g. ids[3] holds 3, then 3 + 10 = 13; the fixed
     * key (2, 4) goes 1 + 2 = 3.
     */
    private val sum = object : IAddOrUpdateStrategy<Decimal6f> {
        override val supportModifiedValue get() = true
        override fun modifiedValue(current: Decimal6f, newValue: Decimal6f): Decimal6f = current.add(newValue)
    }

    @Test
    fun setGrowsAndKeepsEveryKeyAcrossReopenAndPoolReuse() {
        // Keys 7 apart share a bucket while there are 7 buckets; 1000 keys force two growths.
        val keys = (0 until 1000).map { it * 7L - 3500 }
        // Indexes are handed out in insertion order, so key i answers -(i + 1) when new and i when
        // found again.
        longSet(DefaultByteBufferProvider(dir.path)).use { set ->
            keys.forEachIndexed { i, k -> assertEquals(-(i + 1), set.getOrAdd(k)) }
            // 5 is not of the form 7i - 3500 for any whole i, so it is absent; a refusing strategy
            // leaves it out, which getKeyIndex answering -1 confirms.
            assertEquals(Int.MIN_VALUE, set.getOrAdd(5L, object : IGetOrAddStrategy {
                override fun canAdd() = false
            }))
            assertEquals(-1, set.getKeyIndex(5L))
            keys.forEachIndexed { i, k -> assertEquals(i, set.getOrAdd(k)) }
            set.force()
        }
        // After reopening, all 1000 keys map both ways (index to key and back), and the next new
        // key takes index 1000, coded as -1001.
        longSet(DefaultByteBufferProvider(dir.path)).use { set ->
            assertEquals(1000, set.count)
            keys.forEachIndexed { i, k -> assertEquals(i, set.getKeyIndex(k)); assertEquals(k, set.getKey(i)) }
            assertEquals(-1001, set.getOrAdd(5L))
        }

        // A distinct select's set in pooled memory: a reused item starts empty.
        val pool = ByteBufferResourcePool("")
        // The pool is closed in finally so its buffers are released even when an assertion fails.
        try {
            longSet(CachedByteBufferProvider(pool)).use { set -> keys.forEach { set.add(it) }; set.force() }
            // Same pool, new provider: count is 0 and indexing restarts, so keys[999] gets index 0
            // (-1) and keys[0] gets index 1 (-2).
            longSet(CachedByteBufferProvider(pool)).use { set ->
                assertEquals(0, set.count)
                assertEquals(-1, set.getKeyIndex(keys[0]))
                assertEquals(-1, set.getOrAdd(keys[999]))
                assertEquals(-2, set.getOrAdd(keys[0]))
                assertEquals(listOf(0, 1), listOf(set.getKeyIndex(keys[999]), set.getKeyIndex(keys[0])))
            }
        } finally {
            pool.close()
        }
    }

    @Test
    fun dictionaryAddsMergesAndRefusesThroughItsMap() {
        val provider = DefaultByteBufferProvider(dir.path)
        // Forty distinct UUIDs, each with value i when first added.
        val ids = (0 until 40).map { UUID(it.toLong(), it * 31L) }
        // The layout of DimensionKeysIndexMap: buckets.dat, entries.dat and a keys list.
        val map = MutableIndexMap(
            MutableArrayInt(ArrayMetadata(provider.getOrCreate("buckets.dat", false))),
            MutableListEntry(ListMetadata(provider.getOrCreate("entries.dat", false))),
            MutableListUUID(ListMetadata(provider.getOrCreate("keys.dat", false))))
        // The dictionary's index is the map's index, so addOrUpdate answers with the same codes as
        // getOrAdd.
        MutableDictionary(map, MutableListDecimal(ListMetadata(provider.getOrCreate("values.dat", false)))).use { dict ->
            ids.forEachIndexed { i, id -> assertEquals(-(i + 1), dict.addOrUpdate(id, Decimal6f.valueOf(i.toLong()), sum, null)) }
            assertEquals(Int.MIN_VALUE, dict.addOrUpdate(UUID(99, 99), Decimal6f.ONE, refuse, null))
            assertEquals(3, dict.addOrUpdate(ids[3], Decimal6f.valueOf(10), sum, null))
            assertEquals(4, dict.addOrUpdate(ids[4], Decimal6f.valueOf(10), refuse, null))
            assertEquals(40, dict.count)
            assertEquals(null, dict.tryGetValue(UUID(99, 99)))
            assertEquals(listOf(13L, 10L, 39L).map { Decimal6f.valueOf(it) }, listOf(dict.tryGetValue(ids[3]), dict.tryGetValue(ids[4]), dict.tryGetValue(ids[39])))
        }

        // A temporary cube of a small key range: the fixed-size map of CubeDataStorage.
        val converter = LongConverter(arrayOf(mutableListOf(0, 1, 2), mutableListOf(0, 1, 2, 3, 4)))
        // Keys are int arrays with one member position per converter list, here within 0..2 and
        // 0..4.
        val fixed = MutableIndexMapFixedSize(converter.max.toInt(), converter)
        MutableDictionary(fixed, MutableListDecimal(ListMetadata(provider.getOrCreate("fixed.dat", false)))).use { dict ->
            assertEquals(-1, dict.addOrUpdate(intArrayOf(2, 4), Decimal6f.ONE, sum, null))
            assertEquals(-2, dict.addOrUpdate(intArrayOf(0, 0), Decimal6f.TWO, sum, null))
            assertEquals(Int.MIN_VALUE, dict.addOrUpdate(intArrayOf(1, 3), Decimal6f.TWO, refuse, null))
            assertEquals(0, dict.addOrUpdate(intArrayOf(2, 4), Decimal6f.TWO, sum, null))
            // A refused key stays absent (-1), and getKey(0) gives the first key back as an array.
            assertEquals(listOf(0, 1, -1), listOf(fixed.getKeyIndex(intArrayOf(2, 4)), fixed.getKeyIndex(intArrayOf(0, 0)), fixed.getKeyIndex(intArrayOf(1, 3))))
            assertEquals(listOf(2, 4), fixed.getKey(0).toList())
            assertEquals(Decimal6f.valueOf(3), dict.tryGetValue(intArrayOf(2, 4)))
        }
    }
}
