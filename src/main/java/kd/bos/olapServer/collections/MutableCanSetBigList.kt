/*
 * Adds in-place overwrite to a big list stored as a chain of containers of containerMaxSize
 * elements each. An index is routed to its container by division and to its slot by remainder.
 */
package kd.bos.olapServer.collections

import kd.bos.olapServer.tools.Res

internal class MutableCanSetBigList<TElement>(
        provider: IBigListProvider<IMutableCanSetList<TElement>>,
        containerMaxSize: Int
) : MutableBigList<TElement, IMutableCanSetList<TElement>>(provider, containerMaxSize), IMutableCanSetList<TElement> {

    override operator fun set(index: Int, value: TElement) {
        when {
            // Indices inside the first container are written directly, without a container lookup.
            index in 0 until containerMaxSize -> provider.firstContainer[index] = value
            index in 0 until _count -> {
                // For example, with containerMaxSize 1000, index 2500 lands in container 2 at slot
                // 500.
                val containerIndex = index / containerMaxSize
                val containerIndexData = index % containerMaxSize
                val container = provider.getContainer(containerIndex)
                container[containerIndexData] = value
            }
            else -> throw Res.getIndexOutOfBoundsException(Res.commonException_2, index, count)
        }
    }
}
