/*
 * Base class for per-format dimension index selectors. Subclasses create a cube's index list and
 * react to member creation and drop. getPath gives them a shared file layout of one file per
 * member under a folder named after its dimension.
 */
package kd.bos.olapServer.storages.selectors

import kd.bos.olapServer.collections.IMutableList
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataEntities.IDimensionKeys
import kd.bos.olapServer.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.Dimension
import kd.bos.olapServer.metadata.Member
import kd.bos.olapServer.metadata.builds.DimensionBuilder
import kd.bos.olapServer.metadata.builds.MemberBuilder

internal abstract class DimensionIndexSelectorBase(bufferProvider: IByteBufferProvider, ctx: SelectorContext = SelectorContext())
    : SelectorBase(bufferProvider,ctx) {
    /**
     * File extension each format uses for its per-member files, passed to getPath.
     */
    abstract val dataExtension:String
    abstract fun create(cube:Cube): IMutableList<IDimensionKeys>
    abstract fun onMemberCreate(dimBuilder: DimensionBuilder, memberBuilder: MemberBuilder, rowCount: Long, isDefaultMember: Boolean)
    abstract fun onMemberDrop(dimension: Dimension, member: Member)
    /**
     * Builds a relative path, for example dimension "Region", member "East" and extension "ext"
     * give "Region/East.ext" with the platform separator.
     */
    protected fun getPath(dimension: Dimension, member: Member, extension: String) =
            Paths.get(dimension.name, member.name + "." + extension).toString()
}
