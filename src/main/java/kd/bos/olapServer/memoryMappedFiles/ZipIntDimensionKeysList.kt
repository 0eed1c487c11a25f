/*
 * Persists dimension-key tuples as fixed-size rows of packed ints. When writing, each serializer
 * encodes one dimension into a shared IntArray, which is then written at the row position; rows of
 * one to four ints are written using long writes where possible. When reading, the same array is
 * filled and a single shared keys view is returned, which decodes each dimension on demand. A
 * returned value is therefore overwritten by the next read or write, and callers must copy what
 * they need first.
 */
package kd.bos.olapServer.memoryMappedFiles

import java.util.Arrays

import kd.bos.olapServer.collections.IDataContainer
import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.dataEntities.DimensionKeysBase
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer.dataEntities.ZipIntSerializer
import kd.bos.olapServer.metadata.Cube

/// <summary>
/// 维度
/// </summary>
class ZipIntDimensionKeysList(_cube: Cube, private val _serializers: Array<ZipIntSerializer>, metadata: ListMetadata) : AbstractMutableList<IDimensionKeys>(metadata), IMutableList<IDimensionKeys>, IDataContainer {
    /**
     * Scratch row shared by writing, reading and the _defaultKeys view.
     */
    private val _zipData: IntArray
    private val _defaultKeys: SimpleDimensionKeys

    /// <summary>
    /// 项长度
    /// </summary>
    /// <value>The size of the item.</value>
    private val _zipIntArraySize: Int

    /**
     * Four bytes per packed int, so a 3-int row takes 12 bytes.
     */
    override val entryBytes: Long
        get() = _zipIntArraySize * 4L

    constructor(cube: Cube, metadata: ListMetadata) : this(cube, ZipIntArraySerializerBuilder.createSerializer(cube), metadata) {}

    init {
        this._zipIntArraySize = ZipIntArraySerializerBuilder.getZipIntArraySize(_serializers)
        _zipData = IntArray(_zipIntArraySize)
        _defaultKeys = SimpleDimensionKeys(_cube, _zipData, _serializers)
    }

    protected override fun AddValue(pos: Long, value: IDimensionKeys) {
        updateZipData(pos, getZipData(value))
    }

    private fun getZipData(value: IDimensionKeys): IntArray {
        val result = _zipData
        // Every row starts from zeros before the serializers write into it.
        Arrays.fill(result, 0)
        val serializers = _serializers
        val length = serializers.size
        for (i in 0..length - 1) {
            // Serializer i encodes the value of dimension i.
            val serializer = serializers[i]
            serializer.encode(result, value.get(i))
        }
        return result
    }

    private fun updateZipData(pos: Long, data: IntArray) {
        val writer = this.buffer
        // For two to four ints, pairs are packed into longs with the first int in the high half;
        // readZipData splits them back the same way, so the two methods must agree. For example,
        // [1, 2] is written as 0x0000000100000002.
        when (data.size) {
            1 -> writer.putInt(pos, data[0])
            2 -> writer.putLong(pos, combineInt2Long(data[0], data[1]))
            3 -> {
                writer.putLong(pos, combineInt2Long(data[0], data[1]))
                writer.putInt(pos + 8, data[2])
            }
            4 -> {
                writer.putLong(pos, combineInt2Long(data[0], data[1]))
                writer.putLong(pos + 8, combineInt2Long(data[2], data[3]))
            }
            else -> {
                // Wider rows are written one int at a time, at pos + i * 4.
                val length = data.size
                for (i in 0..length - 1) {
                    val value = data[i]
                    writer.putInt(pos + i * 4, value)
                }
            }
        }
    }

    // 返回共享的实例，每次读取都会覆盖其内容
    protected override fun ReadValue(pos: Long): IDimensionKeys {
        readZipData(pos)
        return _defaultKeys
    }

    private fun readZipData(pos: Long): IntArray {
        val data = _zipData
        Arrays.fill(data, 0)
        val reader = this.buffer
        when (data.size) {
            1 -> data[0] = reader.getInt(pos)

            2 -> {
                val temp = reader.getLong(pos)
                // The high half becomes the first int, mirroring combineInt2Long.
                data[0] = (temp shr 32).toInt()
                data[1] = temp.toInt()
            }

            3 -> {
                var temp = reader.getLong(pos)
                data[0] = (temp shr 32).toInt()
                data[1] = temp.toInt()
                data[2] = reader.getInt(pos + 8)
            }

            4 -> {
                var temp = reader.getLong(pos)
                data[0] = (temp shr 32).toInt()
                data[1] = temp.toInt()
                temp = reader.getLong(pos + 8)
                data[2] = (temp shr 32).toInt()
                data[3] = temp.toInt()
            }

            else -> {
                val length = data.size
                for (i in 0..length - 1) {
                    data[i] = reader.getInt(pos + i * 4)
                }
            }
        }

        return data
    }

    protected override fun UpdateValue(pos: Long, value: IDimensionKeys) {
        // An update rewrites the row in place with the same layout as an add.
        AddValue(pos, value)
    }


    /**
     * This view holds a reference to the shared array, so it decodes whatever row was last read or
     * written.
     */
    private class SimpleDimensionKeys(cube: Cube, private val data: IntArray, private val serializers: Array<ZipIntSerializer>) : DimensionKeysBase(cube) {
            override fun get(dimensionIndex: Int): Int {
                return serializers[dimensionIndex].decode(data)
            }
        }

    companion object {
        private fun combineInt2Long(high: Int, low: Int): Long {
            // Masking the low int stops sign extension. For example, high 1 and low -1 give
            // 0x00000001FFFFFFFF rather than -1.
            return low.toLong() and 0xFFFFFFFFL or (high.toLong() shl 32)
        }
    }
}
