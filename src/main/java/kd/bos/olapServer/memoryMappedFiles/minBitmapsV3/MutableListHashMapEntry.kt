/*
 * Reads and writes MinSegmentMapEntry values as fixed 19-byte records for a list-backed hash map.
 * Each record is a 4-byte hashcode, a 4-byte next link, and an 11-byte bit-packed key and info.
 * readCore decodes a whole record, while getSegmentInfo and equalsKey decode only the bytes they
 * need. AddValue and UpdateValue share one encoder, and every path stages bytes in one reused
 * 11-byte array.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import kd.bos.olapServer.common.toIntNoNegative
import kd.bos.olapServer.memoryMappedFiles.AbstractMutableListEntry
import kd.bos.olapServer.memoryMappedFiles.ListMetadata

/**
 * MutableListHashMap Entry数据格式
 * | hashCode | 4 bytes |
 * | next entryPointer | 4 bytes |
 *
 * | memberID |
 * | segmentIndex |
 * | segmentType | 3 bits |
 * | frontEmptyCount | 8 bits |
 * | validCount | 8 bits  |
 * | position  | 32 bits |
 *
 *
 */
class MutableListHashMapEntry(metadata: ListMetadata) : AbstractMutableListEntry<MinSegmentMapEntry>(metadata){

    override val entryBytes: Long get() {
        // 8 : 缓存部分
        // hashCode 4bytes, next entryPointer 4bytes.
        // 实际内存: key info.
        // memberID, segmentIndex, segmentType 3bits,
        // frontEmptyCount 8bits, validCount 8bits, position 32: 11 bytes
        // 一共： 19
        return 19L
    }

    /**
     * Scratch array shared by every read and write on this instance, so calls must not overlap;
     * slot k holds payload byte k, found at record offset 8 + k.
     */
    private val _bytesCache = ByteArray(11)

    override fun readCore(pos: Long, hashcode: Int, next: Int): MinSegmentMapEntry{
        val bb = _bytesCache
        buffer.getByteArray(pos + 8, bb, 0, 11)
        return MinSegmentMapEntry(getSegmentMapKeyCore(bb), getSegmentInfoCore(bb), hashcode, next)
    }


    //// 按位解析：读取SegmentMapKey
    private fun getSegmentMapKeyCore(bytes : ByteArray) : MinSegmentMapKey {
        // memberId takes bytes 0 and 1 as the low 16 bits, and the high nibble of byte 4 as bits
        // 16 to 19.
        val memberID = ((bytes[4].toInt() and 0xF0) shl 12) or
                ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[0].toInt() and 0xFF)

        // segmentIndex takes bit 16 from bit 0 of byte 4, bits 8-15 from byte 2 and bits 0-7 from
        // byte 3, so it holds 17 bits; its byte order is the reverse of memberId's.
        val segmentIndex = ((bytes[4].toInt() and 0x01) shl 16) or
                ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
        return MinSegmentMapKey(memberID,segmentIndex)
    }

    //// 读取MinSegmentInfo
    fun getSegmentInfo (index : Int) : MinSegmentInfo{
        val bb = _bytesCache

        // Copies only payload bytes 4-10 (record offset 12) into slots 4-10, which is all
        // getSegmentInfoCore reads; index counts whole 19-byte records.
        buffer.getByteArray(index * entryBytes + 12, bb, 4, 7)

        return getSegmentInfoCore(bb)
    }

    private fun getSegmentInfoCore(bytes : ByteArray) : MinSegmentInfo{
        // The type sits in bits 1-3 of byte 4 and indexes MinSegmentType.entries by ordinal, which
        // equals value; MinRunLength (2) is stored as 0x04.
        val segmentType = (bytes[4].toInt() and 0x0E) shr 1

        // Position is little-endian in bytes 7-10; the two counts are the single bytes 5 and 6,
        // read back as 0 to 255.
        val position = ((bytes[10].toInt() and 0xFF) shl 24) or
                ((bytes[9].toInt() and 0xFF) shl 16) or
                ((bytes[8].toInt() and 0xFF) shl 8) or
                (bytes[7].toInt() and 0xFF)

        return  MinSegmentInfo(
                MinSegmentType.entries[segmentType],
                bytes[5].toIntNoNegative(),
                bytes[6].toIntNoNegative(),
                position)
    }

    override fun UpdateValue(pos: Long, value: MinSegmentMapEntry) {
        addOrUpdateValue(pos, value)
    }

    override fun AddValue(pos: Long, value: MinSegmentMapEntry) {
        addOrUpdateValue(pos, value)
    }

    private fun addOrUpdateValue (pos: Long, value: MinSegmentMapEntry) {
        val bytes = _bytesCache

        val hashCode = value.hashCode
        val next = value.next
        val segmentMapKey = value.key
        val segmentInfo = value.info

        val memberID = segmentMapKey.memberId
        val segmentIndex = segmentMapKey.segmentIndex
        val segmentType = segmentInfo.segmentType
        val frontEmptyCount = segmentInfo.frontEmptyCount
        val validCount = segmentInfo.validCount
        val position = segmentInfo.position

        bytes[0] = memberID.toByte()
        bytes[1] = (memberID shr 8).toByte()

        // Byte 4 packs memberId bits 16-19 in its high nibble, the type in bits 1-3 and
        // segmentIndex bit 16 in bit 0; memberId 0x12345 gives bytes 0x45, 0x23 and high nibble
        // 0x1, and bits above these widths are dropped.
        bytes[4] = (((memberID shr 12) and 0xF0) or ((segmentType.value shl 1) and 0x0E) or ((segmentIndex shr 16) and 0x01)).toByte()
        bytes[3] = segmentIndex.toByte()
        bytes[2] = (segmentIndex shr 8).toByte()

        bytes[5] = frontEmptyCount .toByte()
        bytes[6] = validCount.toByte()

        bytes[7] = (position ).toByte()
        bytes[8] = (position shr 8).toByte()
        bytes[9] = (position shr 16).toByte()
        bytes[10] = (position shr 24).toByte()

        buffer.putInt(pos, hashCode)
        buffer.putInt(pos + 4, next)
        buffer.putByteArray(pos + 8, bytes, 0, 11)
    }


    //// 比较Key是否Equals
    fun equalsKey(index : Int, key : MinSegmentMapKey) : Boolean{
        val bytes = _bytesCache

        // Decodes only payload bytes 0-4, which hold the whole key, and compares them with
        // MinSegmentMapKey equality.
        buffer.getByteArray(index * entryBytes + 8, _bytesCache, 0, 5)

        val thisKey = getSegmentMapKeyCore(bytes)
        return thisKey==key
    }
}
