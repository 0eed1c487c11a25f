/*
 * Opens a decimal measure as a nullable list of Decimal6f built from two stores under the
 * measure's folder: a boolean flags file and the value storage. The value storage is a single main
 * file when DecimalBigListFileProvider reports at most one container, and otherwise a big list
 * split into containers. Both lists are checked against the shared context's row count and
 * combined in MutableDecimalWithNull, which converts incoming numbers. Any failure closes what was
 * opened and rethrows.
 */
package kd.bos.olapServer.storages.selectors

import java.math.BigDecimal

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.IMutableCanSetList
import kd.bos.olapServer.collections.IMutableCanSetListBoolean
import kd.bos.olapServer.collections.MutableCanSetBigList
import kd.bos.olapServer.common.ManagedResourceList
import kd.bos.olapServer.common.NotSupportedException
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.memoryMappedFiles.ListBooleanMetadata
import kd.bos.olapServer.memoryMappedFiles.ListMetadata
import kd.bos.olapServer.memoryMappedFiles.MutableCanSetListBoolean
import kd.bos.olapServer.memoryMappedFiles.MutableListDecimal
import kd.bos.olapServer.memoryMappedFiles.MutableListWithNull
import kd.bos.olapServer.memoryMappedFiles.bigProviders.DecimalBigListFileProvider
import kd.bos.olapServer.memoryMappedFiles.bigProviders.DecimalBigListProvider
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Measure
import kd.bos.olapServer.metadata.OlapDataTypes
import kd.bos.olapServer.query.EmptyImmutableList

import org.decimal4j.immutable.Decimal6f

class DecimalSelector(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext()) : MeasureSelectorBase(bufferProvider, ctx) {
    companion object {
        //2^28 - 1
        const val containerMaxSize = (1 shl 28) - 1
    }

    override val fileExtension = "dat"
    override fun getOrCreateImmutableMeasure(measure: Measure): IImmutableList<Any?> {
        // For measure Sales this is Sales/flags.dat, and only this flags file decides whether the
        // measure is opened for reading; the main file is not checked here.
        val flagPath = Paths.get(measure.name, "flags.$fileExtension").toString()
        //存在可空标志文件时以只读方式打开，否则返回空列表
        return if (bufferProvider.exist(flagPath))
            getOrCreateMeasure(flagPath, measure)
        else
            EmptyImmutableList.default
    }

    override fun getOrCreateMutableMeasure(measure: Measure): IMutableCanSetList<Any?> {
        val flagPath = Paths.get(measure.name, "flags.$fileExtension").toString()
        //创建或打开可空标志文件及数据文件，以可写方式返回
        return getOrCreateMeasure(flagPath, measure, false)
    }

    private fun getOrCreateMeasure(flagPath: String, measure: Measure, isReadonly: Boolean = true): IMutableCanSetList<Any?> {
        val ctx = ctx
        val resourceList = ArrayList<AutoCloseable>()
        val resources = ManagedResourceList(resourceList)
        try {
            val flagMetadata = ListBooleanMetadata(bufferProvider.getOrCreate(flagPath, isReadonly))
            val flagList = resources.put(MutableCanSetListBoolean(flagMetadata))
            ctx.checkRowCount(flagList.count, flagPath)
            // The flags list is opened and registered before this check, so a non-decimal measure
            // fails through the catch, which closes that list.
            require(measure.dataType == OlapDataTypes.decimal)
            val files = DecimalBigListFileProvider(bufferProvider, measure.name)

            // A container count of 0 or 1 selects the single main.dat file; in writable mode
            // getOrCreate creates that file when it is absent.
            val mainList: IMutableCanSetList<Decimal6f> = if (files.containerCount <= 1) {
                val mainPath = Paths.get(measure.name, "main.${fileExtension}").toString()
                val mainMetadata = ListMetadata(bufferProvider.getOrCreate(mainPath, isReadonly))
                MutableListDecimal(mainMetadata)
            } else {
                val provider = DecimalBigListProvider(files, isReadonly)
                // containerMaxSize, 268,435,455 (2^28 - 1), is passed as the big list's container
                // size limit.
                MutableCanSetBigList(provider, containerMaxSize)
            }
            // Registering after the branch covers either list kind, so it is closed if the
            // following row count check throws.
            resources.put(mainList)
            // The check is keyed by the measure name rather than by a path, because the values may
            // sit in one file or in several containers.
            ctx.checkRowCount(mainList.count, measure.name)
            return MutableDecimalWithNull(mainList, flagList)
        } catch (ex: Exception) {
            for (res in resourceList) {
                res.close()
            }
            throw ex
        }
    }

    /**
     * The value list and the flags list are passed together to MutableListWithNull, with
     * Decimal6f.ZERO as the third argument.
     */
    private class MutableDecimalWithNull(list: IMutableCanSetList<Decimal6f>, flagsList: IMutableCanSetListBoolean) : MutableListWithNull<Decimal6f>(list, flagsList, Decimal6f.ZERO) {

        /**
         * Decimal6f values pass through unchanged, while BigDecimal, Int and Long are widened; for
         * example, Int 5 becomes Long 5 and then Decimal6f 5.000000. Any other type, such as
         * Double or String, yields null.
         */
        override fun convert(value: Any): Decimal6f? {
            return when (value) {
                is Decimal6f -> value
                is BigDecimal -> Decimal6f.valueOf(value)
                is Int -> Decimal6f.valueOf(value.toLong())
                is Long -> Decimal6f.valueOf(value)
                else -> null
            }
        }

        override fun clone(): MutableListWithNull<Decimal6f> {
            val l = list
            // Each list must implement ICloneable and return the expected list type, or a
            // NotSupportedException names the list; the value list is cloned before the flags
            // list.
            val l2 = ((l as? ICloneable<*> ?: throw NotSupportedException("$l not support ICloneable.")).clone() as? IMutableCanSetList<Decimal6f>)
                ?: throw NotSupportedException("$l clone() not override.")
            val f = flagsList
            val f2 = ((f as? ICloneable<*> ?: throw NotSupportedException("$f not support ICloneable.")).clone() as? IMutableCanSetListBoolean)
                ?: throw NotSupportedException("$f clone() not override.")
            // The copy wraps the two cloned lists, not the originals.
            return MutableDecimalWithNull(l2, f2)
        }
    }
}
