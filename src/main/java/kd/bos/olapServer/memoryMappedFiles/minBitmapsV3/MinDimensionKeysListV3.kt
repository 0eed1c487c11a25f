/*
 * Extends MinDimensionKeysList with three more file-backed stores: main data, last data and a
 * segment index facade. force and close run the base class's version first, then act on these
 * stores in a fixed order.
 */
package kd.bos.olapServer.memoryMappedFiles.minBitmapsV3

import java.io.IOException

import kd.bos.olapServer.memoryMappedFiles.minBitmaps.IMinMutableBitmap
import kd.bos.olapServer.memoryMappedFiles.minBitmaps.MinDimensionKeysList
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member

/**
 * 持有文件数据（BitMap）的句柄。
 */
internal class MinDimensionKeysListV3(cube: Cube, count: Int,
                                      getBitmap: (dimension: Dimension, member: Member) -> IMinMutableBitmap)
    : MinDimensionKeysList(cube, count, getBitmap)
{
    /**
     * These are lateinit, so calling force or close before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mainData: MainDataMetadata
    private lateinit var lastData: LastDataMetadata
    private lateinit var indexes: MinMutableListSegmentFacade

    init
    {
        TODO()
    }

    override fun force()
    {
        super.force()
        mainData.force()
        lastData.force()
        indexes.force()
    }

    @Throws(IOException::class)
    override fun close()
    {
        super.close()
        mainData.close()
        lastData.close()
        indexes.close()
    }
}
