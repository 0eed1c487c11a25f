/*
 * Read-only long list of segment entries that exposes each entry's segment index and position.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmaps

import kd.bos.olapServer.collections.IImmutableListLong

//不可变 - 分段信息。
interface IImmutableListSegmentInfo : IImmutableListLong {

    fun getSegmentIndex(index: Int): Int

    fun getPosition(index: Int): Int
}
