/*
 * CubeDataStorage opens and creates the files behind one cube through a single byte buffer
 * provider: dimension key maps, measure value lists, fixed-number maps, query bitmaps and
 * invalid-data bitmaps. Most public methods build a new selector over that provider and the
 * caller's SelectorContext and delegate to it. Methods that assemble several structures do the
 * work inside ctx.create and pass each opened piece to put. The isTemporary flag changes only how
 * dimension key maps are built. bind sends each metadata event to the selector that owns the
 * affected files and converts decimal measures to object measures in a before phase and a core
 * phase.
 */
package kd.bos.olapServer.storages

import kd.bos.olapServer.collections.HashMapEntry
import kd.bos.olapServer.collections.IImmutableArrayInt
import kd.bos.olapServer.collections.IImmutableListHashMapEntry
import kd.bos.olapServer.collections.IMutableArrayInt
import kd.bos.olapServer.collections.IMutableIndexMap
import kd.bos.olapServer.collections.IMutableListHashMapEntry
import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.MutableIndexMapFixedSize
import kd.bos.olapServer.common.DefaultEqualityComparer
import kd.bos.olapServer.common.IEqualityComparer
import kd.bos.olapServer.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer.memoryMappedFiles.HashDimensionKeysSet
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableArrayInt
import kd.bos.olapServer.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer.memoryMappedFiles.MutableListLongEntry
import kd.bos.olapServer.memoryMappedFiles.MutableSetT
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.metadata.events.AlterMeasureEvent
import kd.bos.olapServer.metadata.events.DropDimensionEvent
import kd.bos.olapServer.metadata.events.DropMemberEvent
import kd.bos.olapServer.metadata.events.MetadataEvent
import kd.bos.olapServer.query.EmptyImmutableArrayInt
import kd.bos.olapServer.query.EmptyImmutableListHashMapEntry
import kd.bos.olapServer.storages.converters.DimensionKeysLongConverter
import kd.bos.olapServer.storages.selectors.DecimalSelector
import kd.bos.olapServer.storages.selectors.DimensionKeysListSelector
import kd.bos.olapServer.storages.selectors.DynamicDataSelector
import kd.bos.olapServer.storages.selectors.FixedNumberMapSelector
import kd.bos.olapServer.storages.selectors.InvalidDataIndexSelector
import kd.bos.olapServer.storages.selectors.ListIntSelector
import kd.bos.olapServer.storages.selectors.MeasureSelector
import kd.bos.olapServer.storages.selectors.QueryBitmapSelector
import kd.bos.olapServer.storages.selectors.SelectorContext

import java.io.Closeable

/**
 * The cube supplies the dimensions and measures. Every file is reached through bufferProvider.
 * isTemporary is read only in getOrCreateDimensionKeysMap, where it selects the long-key and
 * temp-key variants.
 */
class CubeDataStorage(
	val cube: Cube,
    private val bufferProvider: IByteBufferProvider,
    private val isTemporary: Boolean) {

	val byteBufferProvider get() =
        bufferProvider

    /**
     * Each of these helpers builds a fresh selector per call, so this class keeps no selector
     * state between calls; whatever must persist lives in the passed context.
     */
    private fun keysSelector(ctx: SelectorContext) =
        DimensionKeysListSelector(bufferProvider, ctx)

    private fun invalidDataIndex(ctx: SelectorContext) =
        InvalidDataIndexSelector(bufferProvider, ctx)

    private fun measureSelector(ctx: SelectorContext) =
        MeasureSelector(bufferProvider, ctx)

    private fun listIntSelector(ctx: SelectorContext) =
        ListIntSelector(bufferProvider, ctx)

    private fun fixedNumberSelector(ctx: SelectorContext) =
        FixedNumberMapSelector(bufferProvider, ctx)

    private fun querySelector(ctx: SelectorContext) =
        QueryBitmapSelector(bufferProvider, ctx)

    /**
     * Создаём список записей вводимых строк с мерами с возможностью отслеживания версии изменений строк.
     */
    fun createInputRowList(changeVersionManager : ChangeVersionManager, ctx: SelectorContext = SelectorContext()): InputRowList {
        // The key map and the values list are both opened inside one ctx.create block and passed
        // to put before the InputRowList is built.
        return ctx.create {
            InputRowList(
                put(getOrCreateDimensionKeysMap(ctx)),
                put(createValuesList(ctx)),
                changeVersionManager
            )
        }
    }

    fun createMutableFixedNumberMap(dimension: Dimension, ctx: SelectorContext = SelectorContext()) =
        fixedNumberSelector(ctx).createMutableFixedNumberMap(dimension)

    fun createImmutableFixedNumberMap(dimension: Dimension, ctx: SelectorContext = SelectorContext()) =
        fixedNumberSelector(ctx).createImmutableFixedNumberMap(dimension)

    fun getOrCreateQueryBitmap(dimension: Dimension, member: Member, ctx: SelectorContext) =
        querySelector(ctx).getOrCreate(dimension, member)

    fun recreateInvalidDataMinBitmap(
        memberId: Int = InvalidDataIndexSelector.invalidDataMemberId,
        ctx: SelectorContext = SelectorContext()
    ) =
        invalidDataIndex(ctx).recreate(memberId)

    fun deleteInvalidDataMinBitmap(ctx: SelectorContext = SelectorContext()) =
        invalidDataIndex(ctx).delete()

    fun getOrCreateInvalidDataQueryBitmap(
        memberId: Int = InvalidDataIndexSelector.invalidDataMemberId,
        ctx: SelectorContext
    ) =
        querySelector(ctx).getOrCreateInvalidDataQueryBitmap(memberId)

    /**
     * This overload always passes the default comparer, which is not a TargetKeyEqualityComparer.
     * A temporary storage reached this way therefore skips the long-key branches and gets a
     * file-backed DimensionKeysIndexMap with null serializers.
     */
    fun getOrCreateDimensionKeysMap(ctx: SelectorContext = SelectorContext()) : IMutableIndexMap<IDimensionKeys> =
        getOrCreateDimensionKeysMap(ctx, DefaultEqualityComparer.default)

    fun getOrCreateDimensionKeysMap(
        ctx: SelectorContext = SelectorContext(),
        comparer : IEqualityComparer<in IDimensionKeys>
    ) : IMutableIndexMap<IDimensionKeys> {
        // Only a TargetKeyEqualityComparer supplies a converter. Any other comparer yields null
        // here, and the long-key branches are skipped.
        val targetKeyEqualityComparer = comparer as? TargetKeyEqualityComparer
        val converter = targetKeyEqualityComparer?.converter

        if (isTemporary && converter != null) {
            // Временное хранилище с ключами, сведёнными к long:
            // при небольшом диапазоне значений используем карту фиксированного размера,
            // иначе хеш-набор по long-ключам
            val max = converter.max
            // The bound is strict. For example, max 1000 gives a MutableIndexMapFixedSize of 1000
            // with no buffer files opened, while max 0xFFFF or larger falls through to the hash
            // set.
            if (max < 0xFFFF) {
                val comparer = DimensionKeysLongConverter(cube, converter)
                return MutableIndexMapFixedSize(max.toInt(), comparer)
            }

            // The long-key set is built from buckets.dat and entriesLong.dat, both opened inside
            // ctx.create. It reuses the same buckets file name as the non-temporary map.
            val setLong = ctx.create {
                val buckets = put(createBuckets())
                val entries = put(createLongEntries())
                val set = MutableSetT(buckets, entries)
                set
            }
            val converterLong = DimensionKeysLongConverter(cube, converter)
            return HashDimensionKeysSet(converterLong, setLong)
        }

        //Гарантируем создание папки
        bufferProvider.createFolder("")

        return ctx.create {
            val map =
                DimensionKeysIndexMap(
                    put(createBuckets()),
                    put(createEntries(ctx)),
                    (if (isTemporary) {
                        val serializers = (comparer as? TargetKeyEqualityComparer)?.serializers
                        put(keysSelector(ctx).getOrCreateTemp(cube, serializers))
                    } else {
                        put(keysSelector(ctx).getOrCreate(cube))
                    }),
                    comparer
                )
            map
        }
    }

    fun getOrCreateDimensionKey(dimension: Dimension, ctx: SelectorContext = SelectorContext()) =
        listIntSelector(ctx).getOrCreateImmutableListInt(dimension)

    fun getOrCreateMeasure(measure: Measure, ctx: SelectorContext = SelectorContext()) =
        measureSelector(ctx).getOrCreateImmutableMeasure(measure)

    /**
     * One mutable measure is opened per cube measure, in the cube's own order, so slot i of the
     * array always holds the data for measures[i].
     */
    fun createValuesList(ctx: SelectorContext = SelectorContext()) : MeasureValuesList {
        val measures = cube.measures
        val mSize = measures.count

        return ctx.create {
            MeasureValuesList(Array(mSize) {
                val measure = measures[it]
                val measureData = measureSelector(ctx).getOrCreateMutableMeasure(measure)
                put(measureData)
            })
        }
    }

    private fun createBuckets()
        : IMutableArrayInt {
        // Unlike getOrCreateBuckets, this opens buckets.dat without checking that it exists and
        // passes false as the second flag.
        val data = bufferProvider.getOrCreate("buckets.dat", false)
        return MutableArrayInt(ArrayMetadata(data))
    }

    fun getOrCreateBuckets()
        : IImmutableArrayInt {
        // When buckets.dat is absent, the shared EmptyImmutableArrayInt is returned and the
        // provider is not asked to open the file.
        return if (bufferProvider.exist("buckets.dat")) {
            val data = bufferProvider.getOrCreate("buckets.dat", true)
            MutableArrayInt(ArrayMetadata(data))
        }
        else{
            EmptyImmutableArrayInt
        }
    }

    private fun createEntries(ctx: SelectorContext)
        : IMutableListHashMapEntry<HashMapEntry> {
        val data = bufferProvider.getOrCreate("entries.dat", false)
        val list = MutableListEntry(ListMetadata(data))
        // The entry count read from entries.dat is checked against the context under that file
        // name before the list is handed to the caller.
        ctx.checkRowCount(list.count, "entries.dat")
        return list
    }

    private fun createLongEntries() = MutableListLongEntry(ListMetadata(bufferProvider.getOrCreate("entriesLong.dat", false)))

    fun getOrCreateEntries()
        : IImmutableListHashMapEntry {
        // Mirrors getOrCreateBuckets: a missing entries.dat yields the shared empty list instead
        // of opening the file.
        return if (bufferProvider.exist("entries.dat")) {
            val data = bufferProvider.getOrCreate("entries.dat", true)
            MutableListEntry(ListMetadata(data))
        }
        else{
            EmptyImmutableListHashMapEntry
        }
    }

    /**
     * Обрабатываем изменение модели
     */
    fun bind(event: MetadataEvent, ctx : SelectorContext) {
        // Member drops go to query bitmaps, dimension drops go to fixed-number maps, and measure
        // type changes are handled here. Every other event type, including ones not named here,
        // falls through to the dimension keys selector.
        when(event){
            is DropMemberEvent ->{
                querySelector(ctx).bind(event)
            }
            is DropDimensionEvent ->{
                fixedNumberSelector(ctx).bind(event)
            }
            is AlterMeasureEvent ->{
                bindAlterMeasure(event)
            }
            else ->{
                keysSelector(ctx).bind(event)
            }
        }
    }

    private fun bindAlterMeasure(event: AlterMeasureEvent) {
        // Only a change from decimal to object does any work; every other data type change is
        // ignored by this storage.
        event.measures.forEach{ measure ->
            if (measure.dataType == OlapDataTypes.decimal && event.newDataType == OlapDataTypes.`object`){
                // a measure of a cube without rows has no folder yet
                bufferProvider.createFolder(measure.name)
                // Both measure files are opened when the event is bound, before either phase runs,
                // so the check below sees the object file's row count at that time.
                val decimalMeasure = DecimalSelector(bufferProvider).getOrCreateMutableMeasure(measure)
                val dynamicMeasure = DynamicDataSelector(bufferProvider).getOrCreateMutableMeasure(measure)
                event.before {
                    // Refusing a non-empty object file means the copy below always starts at index
                    // 0. Appending onto existing rows would shift every copied value's index.
                    if (dynamicMeasure.count != 0)
                        throw IllegalArgumentException("there is measure file of 'object' type but its DataType is decimal")

                }
                event.core {
                    // Values are copied one by one in index order, so row i of the decimal file
                    // becomes row i of the object file. For example, 3 decimal rows produce object
                    // rows 0, 1 and 2.
                    for (i in 0 until decimalMeasure.count) {
                        dynamicMeasure.add(decimalMeasure[i])
                    }

                    (decimalMeasure as? Closeable)?.close()
                    (dynamicMeasure as? IDataContainer)?.force()
                    (dynamicMeasure as? Closeable)?.close()

                }
            }
        }

    }

}
