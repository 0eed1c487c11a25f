/*
 * Packs a partition position and an in-partition row into one long and splits it again.
 */
package kd.bos.olapServer.storages

/**
 * 将行位置转换为一个64bit的rowIndex值，
 * 高32位表示分区位置，低31位表示行在分区中的位置。
 *
 * 所以，单个分区最大行数总是1<<31。
 */
internal object RowIndexUtil {
    fun getPartitionRowIndex(rowIndex: Long) = (rowIndex and 0x7fffFFFF).toInt()
    fun getPartitionPosition(rowIndex: Long) = ((rowIndex shr 32) and 0xffffFF).toInt()
    /**
     * Example: getRowIndex(3, 5) gives 12884901893, which splits back into position 3 and row 5.
     */
    fun getRowIndex(partitionPosition: Int, partitionRowIndex: Int): Long =
        (partitionPosition.toLong() shl 32) or partitionRowIndex.toLong()
}
