/*
 * Gives each worker thread a ComputingResourceContainer over the shared temp cube storage and
 * lazily builds two hash-partitioned concurrent lists, one of factor rows routed by target key and
 * one of aggregation results routed by key. An item goes to the sub list at its spread hash modulo
 * mapCount. Consumers drain the created sub lists through an atomic poll index per list, and
 * resetPollIndex restarts the factor-row poll. Close releases the base workspace first, then only
 * the lists that were actually built.
 */
package kd.bos.olapServer.computingEngine.thread

import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.computingEngine.AbstractComputingWorkspace
import kd.bos.olapServer.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer.storages.tempStorages.AggResult
import kd.bos.olapServer.storages.tempStorages.CalcUnitFactor
import kd.bos.olapServer.storages.tempStorages.ConcurrentMutableList
import kd.bos.olapServer.storages.tempStorages.IGetIndexFunction
import kd.bos.olapServer.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer.storages.tempStorages.MutableListAggResult

class SharedComputingResourceContainer(
        private val ctx: ComputingContext,
        resourcePool: ByteBufferResourcePool) : AbstractComputingWorkspace<ComputingResourceContainer>(ctx.cube, resourcePool) {
    override fun createThreadResource(): ComputingResourceContainer {
        return ComputingResourceContainer(ctx, tempCubeStorage)
    }

    // At least two sub lists; doubled per resource when the cube is partitioned
    private val mapCount: Int
        get() {
            val rate = if (ctx.cube.enabledPartition) 2 else 1
            // Example: resourceCount 1 gives 2; resourceCount 4 gives 8 when partitioned and 4
            // otherwise.
            return if (resourceCount < 2) 2 else resourceCount * rate
        }

    private val _concurrentMutableListBuilder = lazy {
        // mapCount is read once here, so the sub list count is fixed when the list is first
        // touched, and the index function uses the same count.
        val containerSize = mapCount
        ConcurrentMutableList(
                containerSize,
                { tempCubeStorage.createMutableLinkedListFactorRow(ctx.mainMeasure, ctx.targetKeyComparer) },
                ConcurrentMutableListGetIndex(containerSize))
    }
    val targetList: ConcurrentMutableList<MutableLinkedListFactorRow, CalcUnitFactor> by _concurrentMutableListBuilder

    private val _pollIndex = AtomicInteger()

    /**
     * Returns null when the list was never built, so polling never forces its creation; the shared
     * AtomicInteger is handed over so every caller polls against one position.
     */
    fun pollSubTargetList(): MutableLinkedListFactorRow? =
            if (_concurrentMutableListBuilder.isInitialized())
                targetList.getCreatedList(_pollIndex)
            else null

    fun resetPollIndex() {
        _pollIndex.set(0)
    }

    private class ConcurrentMutableListGetIndex(private val mapCount: Int) : IGetIndexFunction<CalcUnitFactor> {
        // Spreads the high bits of the hash and keeps the result non-negative
        override fun invoke(item: CalcUnitFactor): Int {
            val hashcode = item.targetKey.hashCode()
            // The XOR mixes the high 16 bits into the low ones before the modulo, and masking the
            // sign bit keeps the index non-negative. Example: hash -1 becomes 0xFFFF0000, is
            // masked to 2147418112, and modulo 8 gives sub list 0.
            return ((hashcode xor (hashcode ushr 16)) and Int.MAX_VALUE) % mapCount
        }
    }

    private val _aggConcurrentMutableListBuilder = lazy {
        val containerSize = mapCount
        ConcurrentMutableList(
                containerSize,
                { tempCubeStorage.createMutableListAggResult(ctx.mainMeasure, ctx.targetKeyComparer) },
                ConcurrentMutableListAggResultGetIndex(containerSize))
    }
    val aggResultList: ConcurrentMutableList<MutableListAggResult, AggResult> by _aggConcurrentMutableListBuilder

    private val _pollAggResultListIndex = AtomicInteger()

    fun pollSubAggTargetList(): MutableListAggResult? =
            if (_aggConcurrentMutableListBuilder.isInitialized())
                aggResultList.getCreatedList(_pollAggResultListIndex)
            else null

    /**
     * Flushes only an already built list, so this call does not create it.
     */
    fun flushAggResultList() {
        if (_aggConcurrentMutableListBuilder.isInitialized()) {
            aggResultList.flush()
        }
    }

    private class ConcurrentMutableListAggResultGetIndex(private val mapCount: Int) : IGetIndexFunction<AggResult> {
        // Spreads the high bits of the hash and keeps the result non-negative
        override fun invoke(item: AggResult): Int {
            val hashcode = item.key.hashCode()
            return ((hashcode xor (hashcode ushr 16)) and Int.MAX_VALUE) % mapCount
        }
    }

    override fun close() {
        // The isClosed check makes a repeated close do nothing, and the isInitialized checks keep
        // close from building lists just to close them.
        if (!isClosed) {
            super.close()
            if (_concurrentMutableListBuilder.isInitialized()) {
                targetList.close()
            }
            if (_aggConcurrentMutableListBuilder.isInitialized()) {
                aggResultList.close()
            }
        }
    }
}
