/*
 * Builds temporary, file-backed working structures for computing one measure of a cube:
 * dimension-key maps paired with value lists, factor-row lists and aggregation result lists. Every
 * backing file is opened through the shared buffer provider with getOrCreate and the flag false,
 * so the file name decides which structures reuse the same file. Each public factory registers
 * every opened part in a ManagedResourceList. If a later step throws, the parts opened so far are
 * closed and the exception is rethrown. Key maps come from CubeDataStorage.
 */
package kd.bos.olapServer.storages.tempStorages

import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListLong
import kd.bos.olapServer.collections.IMutableDictionary
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.MutableDictionary
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.computingEngine.ComputingResult
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer.memoryMappedFiles.MutableListDynamicInt
import kd.bos.olapServer.memoryMappedFiles.MutableListInt
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.memoryMappedFiles.dynamicData.MutableCanSetListCombination
import kd.bos.olapServer.memoryMappedFiles.runLengthEncoding.RunLengthMetadata
import kd.bos.olapServer.memoryMappedFiles.runLengthEncodingV2.RunLengthMutableListInt
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.storages.CubeDataStorage
import kd.bos.olapServer.storages.selectors.MeasureSelector
import kd.bos.olapServer.storages.selectors.SelectorContext

/**
 * The cube's partition flag picks the key index width, and the cube is also handed to
 * CubeDataStorage to build key maps.
 */
class TempCubeStorage(
        private val cube: Cube,
        private val bufferProvider: IByteBufferProvider
) {
    /**
     * Builds a new selector bound to the given context on each call. The selector keeps no state
     * between calls.
     */
    private fun measureSelector(ctx: SelectorContext) = MeasureSelector(bufferProvider, ctx)

    /**
     * Partitioned cubes keep row indexes as longs. Other cubes keep them as ints, wrapped by
     * KeyIndexList4Int so both expose IMutableCanSetListLong. The default name is used only by
     * createCube.
     */
    private fun createKeyIndexList(fileName: String = "key_index.dat"): IMutableCanSetListLong {
        val metadata = ListMetadata(bufferProvider.getOrCreate(fileName, false))
        return if (cube.enabledPartition)
            KeyIndexList(MutableCanSetListLong(metadata))
        else
            KeyIndexList4Int(MutableListInt(metadata))
    }

    /**
     * Arguments are evaluated left to right, and each is put into resources as soon as it is
     * created. That way a failure while building a later part still closes the earlier ones.
     */
    fun createMutableLinkedListFactorRow(
            measure: Measure,
            comparer: IEqualityComparer<IDimensionKeys>,
            ctx: SelectorContext = SelectorContext()
    ): MutableLinkedListFactorRow {
        // Kept as a separate reference so the catch block can walk the same list that
        // ManagedResourceList fills.
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            return MutableLinkedListFactorRow(
                    resources.put(getOrCreateDimensionKeysMap(comparer, ctx)),
                    resources.put(createRunLengthMutableListInt()),
                    resources.put(createKeyIndexList("mainCubeRowIndex_List.data")),
                    resources.put(createMutableListInt()),
                    resources.put(createMutableListFactorRow(measure, ctx = ctx))
            )
        } catch (ex: Exception) {
            // release everything created so far before propagating the failure
            for (res in resourceList) {
                res.close()
            }
            // The original exception is rethrown unchanged after cleanup, so callers see the real
            // cause.
            throw ex
        }
    }

    /**
     * Uses the same key map source and the same "mainCubeRowIndex_List.data" row index file as
     * createMutableLinkedListFactorRow. Results are stored in a combination list rather than a
     * factor row.
     */
    fun createMutableListAggResult(
            measure: Measure,
            comparer: IEqualityComparer<IDimensionKeys>,
            ctx: SelectorContext = SelectorContext()
    ): MutableListAggResult {
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            return MutableListAggResult(
                    resources.put(getOrCreateDimensionKeysMap(comparer, ctx)),
                    resources.put(createKeyIndexList("mainCubeRowIndex_List.data")),
                    resources.put(createMutableCanSetListCombination(measure, ctx))
            )
        } catch (ex: Exception) {
            for (res in resourceList) {
                res.close()
            }
            throw ex
        }
    }


    /**
     * The next and ID lists get their file names from fileNamePrefix. Callers that need separate
     * files must pass distinct prefixes, because the same prefix reopens the same files.
     */
    fun createMutableListFactorRow(
            measure: Measure,
            fileNamePrefix: String = "calcFactor",
            ctx: SelectorContext = SelectorContext()
    ): MutableListFactorRow {
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            return MutableListFactorRow(
                    resources.put(createMutableListDynamicInt("${fileNamePrefix}_next_List.data")),
                    resources.put(createMutableListDynamicInt("${fileNamePrefix}_ID_List.data")),
                    resources.put(createMutableCanSetListCombination(measure, ctx))
            )
        } catch (ex: Exception) {
            for (res in resourceList) {
                res.close()
            }
            throw ex
        }
    }

    /**
     * The measure store is supplied through a lambda, which creates a new MeasureSelector on ctx
     * whenever it is invoked. The list starts from an empty ArrayList.
     */
    private fun createMutableCanSetListCombination(measure: Measure, ctx: SelectorContext): IMutableCanSetList<Any?> =
            MutableCanSetListCombination(
                    ArrayList(),
                    { measureSelector(ctx).getOrCreateMutableMeasure(measure) },
                    1024 * 4
            )

    /**
     * With the default prefix, the file opened is "calcUnitFactorsEntry_List.data".
     */
    private fun createMutableListInt(fileNamePrefix: String = "calcUnitFactorsEntry") =
            MutableListInt(ListMetadata(bufferProvider.getOrCreate("${fileNamePrefix}_List.data", false)))

    /**
     * A run-length list needs two files, one for list metadata and one for run-length metadata.
     * Both names are built from the same prefix.
     */
    private fun createRunLengthMutableListInt(fileNamePrefix: String = "calcUnitId_List.data") =
            RunLengthMutableListInt(
                    ListMetadata(bufferProvider.getOrCreate("${fileNamePrefix}_List.data", false)),
                    RunLengthMetadata(bufferProvider.getOrCreate("${fileNamePrefix}_RunLength.data", false))
            )

    /**
     * The file name is the prefix, then seqNumber, then "_List.data". For example, prefix "x" with
     * the default seqNumber 1 gives "x1_List.data".
     */
    private fun createMutableListDynamicInt(
            fileNamePrefix: String,
            seqNumber: Int = 1
    ) = MutableListDynamicInt(DynamicIntMetadata(bufferProvider.getOrCreate("${fileNamePrefix}$seqNumber" +
            "_List.data", false)))

    /**
     * Creates a new CubeDataStorage over this cube and buffer provider on every call, passing true
     * as its third argument. It then delegates the map lookup-or-creation to it.
     */
    fun getOrCreateDimensionKeysMap(
            comparer: IEqualityComparer<in IDimensionKeys>,
            ctx: SelectorContext
    ): IMutableIndexMap<IDimensionKeys> =
            CubeDataStorage(cube, bufferProvider, true).getOrCreateDimensionKeysMap(ctx, comparer)

    /**
     * Pairs the key map with a list of ComputingResult built from measure values plus a key index
     * list in the default "key_index.dat". The wrapping MutableCanSetListComputingResult is not
     * put into resources itself; only its two parts are.
     */
    fun createCube(
            measure: Measure,
            comparer: IEqualityComparer<IDimensionKeys>,
            ctx: SelectorContext = SelectorContext()
    ): IMutableDictionary<IDimensionKeys, ComputingResult> {
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            return MutableDictionary(
                    resources.put(getOrCreateDimensionKeysMap(comparer, ctx)),
                    MutableCanSetListComputingResult(
                            resources.put(createMutableCanSetListCombination(measure, ctx)),
                            resources.put(createKeyIndexList())
                    )
            )
        } catch (ex: Exception) {
            for (res in resourceList) {
                res.close()
            }
            throw ex
        }
    }

    /**
     * Unlike createCube, values are stored directly in the combination list, with no key index
     * list. This dictionary therefore holds raw measure values rather than ComputingResult.
     */
    fun createDynamicCalcCube(
            measure: Measure,
            comparer: IEqualityComparer<in IDimensionKeys>,
            ctx: SelectorContext = SelectorContext()
    ): IMutableDictionary<IDimensionKeys, Any?> {
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            return MutableDictionary(
                    resources.put(getOrCreateDimensionKeysMap(comparer, ctx)),
                    resources.put(createMutableCanSetListCombination(measure, ctx))
            )
        } catch (ex: Exception) {
            for (res in resourceList) {
                res.close()
            }
            throw ex
        }
    }
}
