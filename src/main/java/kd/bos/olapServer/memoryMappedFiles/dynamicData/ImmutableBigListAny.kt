/*
 * Read-only big list of arbitrary values, split into containers of at most containerMaxSize.
 * Cloning expects the provider to be a BigCanSetListProvider and builds the copy on its clone2
 * with the same container size.
 */
package kd.bos.olapServer.memoryMappedFiles.dynamicData

import kd.bos.olapServer.collections.ICloneable
import kd.bos.olapServer.collections.IImmutableList
import kd.bos.olapServer.collections.ImmutableBigList
import kd.bos.olapServer.memoryMappedFiles.bigProviders.BigCanSetListProvider

class ImmutableBigListAny(provider:BigCanSetListProvider<IImmutableList<Any?>>, containerMaxSize:Int):
        ImmutableBigList<Any?, IImmutableList<Any?>>(provider, containerMaxSize), ICloneable<ImmutableBigListAny> {
    override fun clone(): ImmutableBigListAny {
        val p2 = this.provider as BigCanSetListProvider<IImmutableList<Any?>>
        return ImmutableBigListAny(p2.clone2(containerMaxSize), containerMaxSize)
    }
}
